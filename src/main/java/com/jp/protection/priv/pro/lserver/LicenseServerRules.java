/*
 * Holds the server's rule objects and persists only the access lists. The constructor fills each
 * of the RULE_COUNT slots with empty pre- and post-process rule queues and a fresh access list,
 * then restores that list from its acl file when one exists. Access lists are stored as two
 * serialized lists of conditions, white list first, and rebuilt as one BasicRule per condition;
 * saveAccessListRule writes in the same order, so reading and writing must stay in step. The two
 * equality rules hand their decision to the license session's manager.
 */
package com.jp.protection.priv.pro.lserver;

import dev.util.rule.AccessListRule;
import dev.util.rule.BasicRule;
import dev.util.rule.Condition;
import dev.util.rule.Rule;
import dev.util.rule.RuleContext;
import dev.util.rule.RuleQueue;
import dev.util.rule.RuleResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The licensing server's rules: pre- and post-process rules of the services, the license and
 * customer equality rules and an access list per AccessListMgrMBean.ACL_* type. Each access list
 * is kept in data.dir as acl-TYPE.ser, its white and black lists' conditions serialized.
 */
public class LicenseServerRules
{
    /**
     * Size of every rule array; service and access-list type indexes must lie in 0 to 5, or the
     * accessors throw ArrayIndexOutOfBoundsException.
     */
    public static final int RULE_COUNT = 6;

    protected Rule[] fPreProcessRules = new Rule[RULE_COUNT];
    protected Rule[] fPostProcessRules = new Rule[RULE_COUNT];
    protected AccessListRule[] fAccessListRules = new AccessListRule[RULE_COUNT];
    protected File fDataDir;

    protected Rule fLicenseEqualsRule = new Rule() {
        public RuleResult execute(RuleContext aContext) {
            // Works only with a LicenseSessionRuleContext; any other context makes this cast throw
            // ClassCastException.
            LicenseSessionRuleContext c = (LicenseSessionRuleContext) aContext;
            LicenseSessionManager manager = (LicenseSessionManager) c.getLicenseSession().getSessionManager();
            return manager.isLicenseEquals(c.getLicenseSession(), c.getLicenseData()) ? RuleResult.TRUE : RuleResult.FALSE;
        }
    };

    protected Rule fCustomerEqualsRule = new Rule() {
        public RuleResult execute(RuleContext aContext) {
            LicenseSessionRuleContext c = (LicenseSessionRuleContext) aContext;
            LicenseSessionManager manager = (LicenseSessionManager) c.getLicenseSession().getSessionManager();
            return manager.isCustomerEquals(c.getLicenseSession(), c.getSessionAttributes()) ? RuleResult.TRUE : RuleResult.FALSE;
        }
    };

    public LicenseServerRules(File aDataDir) throws IOException, ClassNotFoundException
    {
        fDataDir = aDataDir;
        for (int i = 0; i < RULE_COUNT; i++) {
            fPreProcessRules[i] = new RuleQueue();
            fPostProcessRules[i] = new RuleQueue();
            fAccessListRules[i] = new AccessListRule();
            File file = getAccessListFile(i);
            if (file.exists()) {
                // A file that exists but cannot be read or deserialized makes the constructor
                // throw, and with it the server's constructor.
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    addRules((List) in.readObject(), fAccessListRules[i].getWhiteList());
                    addRules((List) in.readObject(), fAccessListRules[i].getBlackList());
                } finally {
                    in.close();
                }
            }
        }
    }

    protected static void addRules(List aConditions, RuleQueue aList)
    {
        for (Iterator it = aConditions.iterator(); it.hasNext();) {
            // Each condition gets its own new BasicRule, so only the conditions survive a save and
            // load round trip.
            BasicRule rule = new BasicRule();
            rule.setCondition((Condition) it.next());
            aList.getRules().add(rule);
        }
    }

    protected static List getConditions(RuleQueue aList)
    {
        List result = new ArrayList();
        for (Iterator it = aList.getRules().iterator(); it.hasNext();) {
            // The list holds each rule's condition in queue order; this list is what
            // saveAccessListRule serializes.
            result.add(((Rule) it.next()).getCondition());
        }
        return result;
    }

    protected File getAccessListFile(int aRuleType)
    {
        // Type 2 gives acl-2.ser in the data folder.
        return new File(fDataDir, "acl-" + aRuleType + ".ser");
    }

    public Rule getPreProcessRule(int aService) { return fPreProcessRules[aService]; }

    /**
     * Replacing a pre- or post-process rule affects memory only; these rules are never written to
     * disk here.
     */
    public void setPreProcessRule(int aService, Rule aRule) { fPreProcessRules[aService] = aRule; }

    public Rule getPostProcessRule(int aService) { return fPostProcessRules[aService]; }

    public void setPostProcessRule(int aService, Rule aRule) { fPostProcessRules[aService] = aRule; }

    public Rule getLicenseEqualsRule() { return fLicenseEqualsRule; }

    public Rule getCustomerEqualsRule() { return fCustomerEqualsRule; }

    public AccessListRule getAccessListRule(int aRuleType) { return fAccessListRules[aRuleType]; }

    public void saveAccessListRule(int aRuleType)
    {
        try {
            // Overwrites the whole file with the current lists; an I/O failure is rethrown
            // unchecked as IllegalStateException.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getAccessListFile(aRuleType)));
            try {
                out.writeObject(getConditions(fAccessListRules[aRuleType].getWhiteList()));
                out.writeObject(getConditions(fAccessListRules[aRuleType].getBlackList()));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Exposes the white-list and black-list conditions of the server's access-list rules for reading
 * and replacement. Each call looks up the AccessListRule for a rule type on the shared
 * LicensingServer, picks the white list when aEnabledType is true and the black list otherwise,
 * and works only on the first rule of that list.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.priv.pro.lserver.LicensingServer;

import dev.util.rule.AccessListRule;
import dev.util.rule.BasicRule;
import dev.util.rule.ComplexCondition;
import dev.util.rule.Rule;

import java.util.List;

public class AccessListMgr implements AccessListMgrMBean
{
    protected LicensingServer fLicensingServer;

    public AccessListMgr(LicensingServer aLicensingServer)
    {
        this.fLicensingServer = aLicensingServer;
    }

    /**
     * Returns the condition of the first rule in the chosen list, cast to ComplexCondition. An
     * empty list gives a new ComplexCondition(false) that is not stored anywhere.
     */
    public ComplexCondition getCondition(int aRuleType, boolean aEnabledType)
    {
        AccessListRule rule = this.fLicensingServer.getLicenseServerRules().getAccessListRule(aRuleType);
        List rules = ((aEnabledType) ? rule.getWhiteList().getRules() : 
            rule.getBlackList().getRules());
        return ((rules.isEmpty()) ? new ComplexCondition(false) : 
            (ComplexCondition)((Rule)rules.get(0)).getCondition());
    }

    public void updateCondition(ComplexCondition aCondition, int aRuleType, boolean aEnabledType)
    {
        AccessListRule rule = this.fLicensingServer.getLicenseServerRules().getAccessListRule(aRuleType);
        List rules = ((aEnabledType) ? rule.getWhiteList().getRules() : 
            rule.getBlackList().getRules());
        Rule conditionRule = null;
        // An empty list gets a new BasicRule added to the list returned by getRules, so the
        // condition ends up as rule zero; otherwise rule zero's condition is overwritten and any
        // later rules are kept.
        if (rules.isEmpty()) {
            conditionRule = new BasicRule();
            rules.add(conditionRule);
        } else {
            conditionRule = (Rule)rules.get(0);
        }
        conditionRule.setCondition(aCondition);
        // Saving happens after the change in memory, so a failure here leaves the new condition in
        // memory but not saved.
        this.fLicensingServer.getLicenseServerRules().saveAccessListRule(aRuleType);
    }
}

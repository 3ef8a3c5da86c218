package dev.util;

public class VersionSupport {

    protected String fVersion;
    protected String fSubVersion;

    public VersionSupport(String aVersion, String aSubVersion) {

        fVersion = aVersion;
        fSubVersion = aSubVersion;

    }

    // the feature number of the running Java, e.g. 17
    public static int getJavaVersion() {

        // Runtime.version needs Java 9 or later.
        return Runtime.version().feature();

    }

}

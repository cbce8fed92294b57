/*
 * Stand-in for the platform's account module: login names are compared without regard to case.
 */
package com.systinet.uddi.account.util;

public class AccountHelper {

    public static boolean equalLoginName(String loginName, String otherLoginName) {
        return loginName == null ? otherLoginName == null : loginName.equalsIgnoreCase(otherLoginName);
    }
}

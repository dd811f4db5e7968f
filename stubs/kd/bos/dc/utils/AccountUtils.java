// Stand-in for the host platform's account list: property schedule.accounts ("tenant:account,..."), else the default account.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    // An entry without ':' is an account of the default tenant.
    public static List<Account> getAllAccountsOfCurrentEnv() {
        String defaultTenant = System.getProperty("tenantId", "tenant");
        String value = System.getProperty("schedule.accounts");
        List<Account> accounts = new ArrayList<>();
        if (value == null || value.trim().isEmpty()) {
            accounts.add(new Account(defaultTenant, System.getProperty("accountId", "account")));
            return accounts;
        }
        for (String entry : value.split(",")) {
            String e = entry.trim();
            int colon = e.indexOf(':');
            if (colon >= 0) {
                accounts.add(new Account(e.substring(0, colon).trim(), e.substring(colon + 1).trim()));
            } else if (!e.isEmpty()) {
                accounts.add(new Account(defaultTenant, e));
            }
        }
        return accounts;
    }
}

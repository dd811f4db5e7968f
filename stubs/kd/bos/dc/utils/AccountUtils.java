// Stand-in for the host platform's account list: property schedule.accounts ("tenant:account,..."), else the default.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * Each entry splits at its first colon; an entry without one throws.
 */
public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        String value = System.getProperty("schedule.accounts");
        List<Account> accounts = new ArrayList<>();
        if (value == null) {
            accounts.add(new Account(System.getProperty("tenantId", "tenant"), System.getProperty("accountId", "account")));
            return accounts;
        }
        for (String entry : value.split(",")) {
            String[] ids = entry.split(":", 2);
            accounts.add(new Account(ids[0], ids[1]));
        }
        return accounts;
    }
}

package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in: the user accounts that the chat, SIP and sign-in stand-ins share, kept in memory.
 * A user is known by the +886 number; the P2P password is that number's digits 4 to 8.
 */
public class Accounts {

    public static class Account {
        public final String number;
        public final int idx;
        public String password;
        public String nickname;

        Account(String number, int idx, String password, String nickname) {
            this.number = number;
            this.idx = idx;
            this.password = password;
            this.nickname = nickname;
        }
    }

    private static final Map<String, Account> byNumber = new LinkedHashMap<>();
    private static int nextIdx = 0x1001;

    /** Adds the user, or updates the password and nickname of a known one. */
    public static synchronized Account add(String number, String password, String nickname) {
        Account a = byNumber.get(number);
        if (a == null) {
            a = new Account(number, nextIdx++, password, nickname);
            byNumber.put(number, a);
        } else {
            a.password = password;
            a.nickname = nickname;
        }
        return a;
    }

    public static synchronized Account get(String number) {
        return byNumber.get(number);
    }

    public static synchronized Account byIdx(int idx) {
        for (Account a : byNumber.values())
            if (a.idx == idx)
                return a;
        return null;
    }

    /** The account when the password is right, else null. */
    public static synchronized Account check(String number, String password) {
        Account a = byNumber.get(number);
        return a != null && a.password.equals(password) ? a : null;
    }

    public static synchronized void clear() {
        byNumber.clear();
    }
}

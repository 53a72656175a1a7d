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

    /** A user of the sign-in service, by the number as the app sends it (0…): the install it is bound to and its code. */
    public static class Member {
        public String password, name, mail, device, sec;
    }

    private static final Map<String, Account> byNumber = new LinkedHashMap<>();
    private static final Map<String, Member> members = new LinkedHashMap<>();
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

    /** Adds a sign-in user bound to the install device (null: to the first that logs in), with a new code. */
    public static synchronized Member addMember(String tel, String password, String name, String mail, String device) {
        Member m = new Member();
        m.password = password;
        m.name = name;
        m.mail = mail;
        m.device = device;
        m.sec = String.valueOf(10000000 + new java.security.SecureRandom().nextInt(90000000));
        members.put(tel, m);
        return m;
    }

    public static synchronized Member member(String tel) {
        return members.get(tel);
    }

    public static synchronized void clear() {
        byNumber.clear();
        members.clear();
    }
}

/*
 * Maps session handles to the account name and password passed to Client, and most calls look up
 * the caller's Account through me, which returns null unless Login succeeded. Each change runs
 * through edit: it reads the file, changes a builder and writes a temp file that is then
 * atomically moved over <account>.pb. All methods that touch account files are synchronized on the
 * class, so read-modify-write steps within one JVM do not interleave. A shared device is recorded
 * on both sides, as share_dev_to in the owner's account and as shared_dev in the friend's account,
 * and setShared and unshare keep the two in step. RegisterReq and ModifyUsrPwdReq write the code
 * that Register and ModifyUsrPwd then use up.
 */
package libssudp;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import www.glinkwin.com.glink.usrmgr.CSCommOuterClass.Account;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass.Friend;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass.OwnDev;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass.ShareDevTo;

/**
 * Stands in for the account service the vendor's libssudp reaches (natives of the app's
 * usrmgr.UsrMgr). Each account is a serialized Account (pwd = its password) in <dir>/<account>.pb,
 * dir from system property ssudp.accounts (default ${java.io.tmpdir}/ssudp-accounts), read on every
 * call. A registration or password-reset code is random, appended to <dir>/outbox.txt as
 * "<account> <code>" (where a person would get the SMS) and pending in <dir>/<account>.code until used.
 * A handle is a session {host, account, pwd, logged in}. Codes: 0 ok, 10001 no login (or not the
 * caller's device), 10003 wrong account or password, 10006 no such user, 10019 wrong code, 10020 the
 * account exists.
 */
public class UsrMgr {
    private static final class Session {
        String host, account, pwd;
        volatile boolean loggedIn;
    }

    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Random random = new Random();

    private static String str(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static File dir() {
        File d = new File(System.getProperty("ssudp.accounts",
                new File(System.getProperty("java.io.tmpdir"), "ssudp-accounts").getPath()));
        d.mkdirs();
        return d;
    }

    private static Path file(String account, String ext) {
        return new File(dir(), account + ext).toPath();
    }

    private static Account read(String account) {
        Path p = file(account, ".pb");
        try {
            return Files.isRegularFile(p) ? Account.parseFrom(Files.readAllBytes(p)) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Account a) {
        try {
            Path tmp = Files.createTempFile(dir().toPath(), "account", ".tmp");
            Files.write(tmp, a.toByteArray());
            Files.move(tmp, file(a.getAccount().toStringUtf8(), ".pb"), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads, changes and writes back one account, if it exists. */
    private static void edit(String account, Consumer<Account.Builder> change) {
        Account a = read(account);
        if (a == null) return;
        Account.Builder b = a.toBuilder();
        change.accept(b);
        write(b.build());
    }

    private static <T> List<T> without(List<T> list, Predicate<T> drop) {
        return list.stream().filter(drop.negate()).collect(Collectors.toList());
    }

    /** The caller's account while logged in, else null. */
    private static Account me(long obj) {
        Session s = sessions.get(obj);
        return s == null || !s.loggedIn ? null : read(s.account);
    }

    private static void sendCode(String account) {
        String code = String.format("%06d", random.nextInt(1000000));
        try {
            Files.write(file(account, ".code"), code.getBytes(StandardCharsets.UTF_8));
            Files.write(file("outbox", ".txt"), (account + " " + code + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** True, and the code used up, when it is the one pending for the account. */
    private static boolean takeCode(String account, byte[] code) {
        Path p = file(account, ".code");
        try {
            if (!Files.isRegularFile(p) || !str(Files.readAllBytes(p)).equals(str(code))) return false;
            Files.delete(p);
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Puts (d not null) or removes owner's device cid in friend's shared_dev. */
    private static void setShared(String friend, String owner, ByteString cid, OwnDev d) {
        ByteString o = ByteString.copyFromUtf8(owner);
        edit(friend, b -> {
            int i = 0;
            while (i < b.getSharedDevCount()
                    && !(b.getSharedDev(i).getCid().equals(cid) && b.getSharedDev(i).getCustomer().equals(o))) i++;
            if (d == null) {
                if (i < b.getSharedDevCount()) b.removeSharedDev(i);
            } else if (i < b.getSharedDevCount()) {
                b.setSharedDev(i, d.toBuilder().setCustomer(o));
            } else {
                b.addSharedDev(d.toBuilder().setCustomer(o));
            }
        });
    }

    private static void unshare(String owner, ByteString cid, ByteString friend) {
        edit(owner, b -> {
            List<ShareDevTo> keep = without(b.getShareDevToList(),
                    t -> t.getCid().equals(cid) && (friend == null || t.getCustomer().equals(friend)));
            b.clearShareDevTo().addAllShareDevTo(keep);
        });
    }

    private static int find(List<OwnDev> devs, ByteString cid) {
        for (int i = 0; i < devs.size(); i++)
            if (devs.get(i).getCid().equals(cid)) return i;
        return -1;
    }

    public static long Client(byte[] host, byte[] usr, byte[] pwd) {
        Session s = new Session();
        s.host = str(host);
        s.account = str(usr);
        s.pwd = str(pwd);
        long h = nextHandle.getAndIncrement();
        sessions.put(h, s);
        return h;
    }

    public static int AppKeyInit(long obj, byte[] appkey, int type) {
        return 0;
    }

    public static int Close(long obj) {
        Session s = sessions.get(obj);
        if (s != null) s.loggedIn = false;
        return 0;
    }

    public static int Free(long obj) {
        sessions.remove(obj);
        return 0;
    }

    public static synchronized int RegisterReq(long obj) {
        Session s = sessions.get(obj);
        if (s == null) return 10001;
        if (read(s.account) != null) return 10020;
        sendCode(s.account);
        return 0;
    }

    /** The account is created with the session's password. */
    public static synchronized int Register(long obj, byte[] code) {
        Session s = sessions.get(obj);
        if (s == null) return 10001;
        if (read(s.account) != null) return 10020;
        if (!takeCode(s.account, code)) return 10019;
        write(Account.newBuilder().setAccount(ByteString.copyFromUtf8(s.account))
                .setPwd(ByteString.copyFromUtf8(s.pwd)).build());
        return 0;
    }

    public static synchronized int ModifyUsrPwdReq(long obj) {
        Session s = sessions.get(obj);
        if (s == null) return 10001;
        if (read(s.account) == null) return 10006;
        sendCode(s.account);
        return 0;
    }

    /** The password becomes the session's password. */
    public static synchronized int ModifyUsrPwd(long obj, byte[] code) {
        Session s = sessions.get(obj);
        if (s == null) return 10001;
        if (read(s.account) == null || !takeCode(s.account, code)) return 10019;
        edit(s.account, b -> b.setPwd(ByteString.copyFromUtf8(s.pwd)));
        return 0;
    }

    public static synchronized int Login(long obj) {
        Session s = sessions.get(obj);
        Account a = s == null ? null : read(s.account);
        if (a == null || !a.getPwd().toStringUtf8().equals(s.pwd)) return 10003;
        s.loggedIn = true;
        return 0;
    }

    public static synchronized byte[] LoadAccount(long obj, byte[] account_raw) {
        Account a = me(obj);
        return a == null ? null : a.toByteArray();
    }

    public static synchronized byte[] GetAccountRaw(long obj) {
        Account a = me(obj);
        return (a == null ? Account.getDefaultInstance() : a).toByteArray();
    }

    /** Adds the device or updates its name and password (also where it is shared). */
    public static synchronized int BindDevice(long obj, byte[] cid, byte[] name, byte[] passwd) {
        Account a = me(obj);
        if (a == null) return 10001;
        ByteString c = ByteString.copyFrom(cid);
        OwnDev d = OwnDev.newBuilder().setCid(c).setName(ByteString.copyFrom(name))
                .setPwd(ByteString.copyFrom(passwd)).build();
        String owner = a.getAccount().toStringUtf8();
        edit(owner, b -> {
            int i = find(b.getOwnDevList(), c);
            if (i < 0) b.addOwnDev(d);
            else b.setOwnDev(i, d);
        });
        for (ShareDevTo t : a.getShareDevToList())
            if (t.getCid().equals(c)) setShared(t.getCustomer().toStringUtf8(), owner, c, d);
        return 0;
    }

    public static synchronized int UnBindDevice(long obj, byte[] cid) {
        Account a = me(obj);
        if (a == null) return 10001;
        ByteString c = ByteString.copyFrom(cid);
        String owner = a.getAccount().toStringUtf8();
        for (ShareDevTo t : a.getShareDevToList())
            if (t.getCid().equals(c)) setShared(t.getCustomer().toStringUtf8(), owner, c, null);
        unshare(owner, c, null);
        edit(owner, b -> {
            List<OwnDev> keep = without(b.getOwnDevList(), x -> x.getCid().equals(c));
            b.clearOwnDev().addAllOwnDev(keep);
        });
        return 0;
    }

    /** auth is the friend's account; shared 1 shares the caller's device cid with it, 0 withdraws. */
    public static synchronized int SharedDevice(long obj, byte[] cid, byte[] auth, int shared) {
        Account a = me(obj);
        if (a == null) return 10001;
        ByteString c = ByteString.copyFrom(cid), friend = ByteString.copyFrom(auth);
        int i = find(a.getOwnDevList(), c);
        if (i < 0) return 10001;
        if (read(friend.toStringUtf8()) == null) return 10006;
        String owner = a.getAccount().toStringUtf8();
        unshare(owner, c, friend);
        if (shared != 0) edit(owner, b -> b.addShareDevTo(ShareDevTo.newBuilder().setCustomer(friend).setCid(c)));
        setShared(friend.toStringUtf8(), owner, c, shared != 0 ? a.getOwnDev(i) : null);
        return 0;
    }

    /** accept 0 gives back a device shared to the caller; 1 keeps it. */
    public static synchronized int AcceptSharedDevice(long obj, byte[] cid, int accept) {
        Account a = me(obj);
        if (a == null) return 10001;
        if (accept != 0) return 0;
        ByteString c = ByteString.copyFrom(cid);
        String self = a.getAccount().toStringUtf8();
        for (OwnDev sd : a.getSharedDevList()) {
            if (!sd.getCid().equals(c)) continue;
            unshare(sd.getCustomer().toStringUtf8(), c, a.getAccount());
            setShared(self, sd.getCustomer().toStringUtf8(), c, null);
        }
        return 0;
    }

    public static synchronized int AddFriends(long obj, byte[] account) {
        Account a = me(obj);
        if (a == null) return 10001;
        if (read(str(account)) == null) return 10006;
        ByteString g = ByteString.copyFrom(account);
        edit(a.getAccount().toStringUtf8(), b -> {
            if (b.getFriendsList().stream().noneMatch(f -> f.getGuest().equals(g)))
                b.addFriends(Friend.newBuilder().setGuest(g));
        });
        return 0;
    }

    public static synchronized int RemoveFriends(long obj, byte[] account) {
        Account a = me(obj);
        if (a == null) return 10001;
        ByteString g = ByteString.copyFrom(account);
        edit(a.getAccount().toStringUtf8(), b -> {
            List<Friend> keep = without(b.getFriendsList(), f -> f.getGuest().equals(g));
            b.clearFriends().addAllFriends(keep);
        });
        return 0;
    }
}

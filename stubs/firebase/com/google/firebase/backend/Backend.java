// Stand-in (stubs/firebase): the one in-memory backend behind the stand-ins of Firebase Auth,
// Firestore, Functions and Messaging; it replaces the Firebase servers for this JVM run.
// Tests drive it through reset(), createAccount(...) and setDocument(...); a phone sign-in writes
// its SMS code to android.util.Log under SMS_LOG_TAG. The other members serve the stand-ins.
package com.google.firebase.backend;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public final class Backend {

    /** Tag of the log line "{phone}: {code}" written for every SMS code sent. */
    public static final String SMS_LOG_TAG = "FirebaseAuthSms";

    /** An Auth account, with its custom claims as the server holds them now. */
    public static final class Account {
        public final String uid;
        public String email;
        public String password;
        public String phone;
        public final Map<String, Object> claims = new HashMap<>();

        private Account(String uid) { this.uid = uid; }
    }

    private static final Random random = new Random();
    private static final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, String> signedIn = new HashMap<>();         // app name → uid
    private static final Map<String, String[]> verifications = new HashMap<>(); // id → {phone, code}
    private static final Map<Runnable, String> watches = new LinkedHashMap<>(); // onChange → path
    private static String messagingToken;

    private Backend() { }

    // ── For tests ───────────────────────────────────────────────────────────

    /** Clears all documents, accounts, signed-in users, SMS codes, listeners and the FCM token. */
    public static void reset() {
        documents.clear();
        accounts.clear();
        signedIn.clear();
        verifications.clear();
        watches.clear();
        messagingToken = null;
    }

    /** Creates an email/password account with the claims empresaId and rolEmpresa (null: left out). */
    public static String createAccount(String email, String password,
                                                    String empresaId, String rolEmpresa) {
        Account account = addAccount(email, password);
        if (empresaId != null) account.claims.put("empresaId", empresaId);
        if (rolEmpresa != null) account.claims.put("rolEmpresa", rolEmpresa);
        return account.uid;
    }

    /** Writes (replaces) the document at a slash path such as "empresas/e1". */
    public static void setDocument(String path, Map<String, Object> data) {
        commit(Collections.singletonMap(path, copy(data)));
    }

    // ── Tasks ───────────────────────────────────────────────────────────────

    /** Runs the work now; its result or exception completes a real Task. */
    public static <T> Task<T> task(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        try {
            source.setResult(work.call());
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    // ── Firestore data ──────────────────────────────────────────────────────

    /** The written fields as stored: a copy, with an int stored as a Long. */
    public static Map<String, Object> copy(Map<String, ?> data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : data.entrySet()) {
            Object v = e.getValue();
            fields.put(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        return fields;
    }

    /** The stored fields of a document (never modified in place), or null when it is missing. */
    public static Map<String, Object> document(String path) {
        return documents.get(path);
    }

    /** The documents directly in a collection, id → fields, by id. */
    public static Map<String, Map<String, Object>> collection(String path) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            String id = e.getKey().substring(prefix.length());
            if (id.indexOf('/') < 0) result.put(id, e.getValue());
        }
        return result;
    }

    /** Applies all changes at once (path → new fields, null deletes) and tells the listeners concerned. */
    public static void commit(Map<String, Map<String, Object>> changes) {
        Set<Runnable> notify = new LinkedHashSet<>();
        for (Map.Entry<String, Map<String, Object>> e : changes.entrySet()) {
            String path = e.getKey();
            if (e.getValue() == null) documents.remove(path);
            else documents.put(path, e.getValue());
            String parent = path.substring(0, path.lastIndexOf('/'));
            for (Map.Entry<Runnable, String> w : watches.entrySet()) {
                if (w.getValue().equals(path) || w.getValue().equals(parent)) notify.add(w.getKey());
            }
        }
        for (Runnable r : notify) r.run();
    }

    /** Calls onChange after every commit that touches the document at path, or a document of the collection at path. */
    public static Runnable watch(String path, Runnable onChange) {
        watches.put(onChange, path);
        return () -> watches.remove(onChange);
    }

    // ── Auth ────────────────────────────────────────────────────────────────

    public static Account account(String uid) {
        return accounts.get(uid);
    }

    public static Account accountByEmail(String email) {
        for (Account a : accounts.values()) {
            if (email.equalsIgnoreCase(a.email)) return a;
        }
        return null;
    }

    /** A new email/password account, or null when the email is taken. */
    public static Account addAccount(String email, String password) {
        if (accountByEmail(email) != null) return null;
        Account a = newAccount();
        a.email = email;
        a.password = password;
        return a;
    }

    /** Removes the account and signs it out wherever it is signed in. */
    public static void deleteAccount(String uid) {
        accounts.remove(uid);
        signedIn.values().removeIf(uid::equals);
    }

    /** The uid signed in on the named FirebaseApp, or null. */
    public static String signedIn(String appName) {
        return signedIn.get(appName);
    }

    /** Signs the uid in on the named FirebaseApp; null signs out. */
    public static void signIn(String appName, String uid) {
        signedIn.put(appName, uid);
    }

    /** "Sends" a fresh 6-digit code to the phone (logs it) and returns the verification id. */
    public static String sendCode(String phone) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        String verificationId = randomId(24);
        verifications.put(verificationId, new String[] {phone, code});
        Log.i(SMS_LOG_TAG, phone + ": " + code);
        return verificationId;
    }

    /** The account of the verified phone (created on first sign-in), or null for a wrong code. */
    public static Account verifyCode(String verificationId, String code) {
        String[] v = verifications.get(verificationId);
        if (v == null || !v[1].equals(code)) return null;
        for (Account a : accounts.values()) {
            if (v[0].equals(a.phone)) return a;
        }
        Account a = newAccount();
        a.phone = v[0];
        return a;
    }

    // ── Messaging ───────────────────────────────────────────────────────────

    public static String messagingToken() {
        if (messagingToken == null) messagingToken = randomId(32);
        return messagingToken;
    }

    // ── Ids ─────────────────────────────────────────────────────────────────

    public static String randomId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static Account newAccount() {
        Account a = new Account(randomId(28));
        accounts.put(a.uid, a);
        return a;
    }
}

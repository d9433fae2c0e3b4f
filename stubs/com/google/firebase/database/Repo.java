// Stand-in for the Firebase Realtime Database server and client (com.google.firebase.database).
// One JSON tree per process: nodes are maps, leaves are String, Long, Double or Boolean; a node
// left without children disappears. Writes change the tree at once; every callback is posted to
// the main looper, never run inside the write. Listeners fire only when their result changed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Repo {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Map<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private long lastPushTime;
    private long pushSequence;

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }

    Repo() {
        // Server-side data that no screen writes: stubs/firebase-seed.json.
        try (InputStream in = Repo.class.getResourceAsStream("/firebase-seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            set(path(""), normalize(fromJson(new JSONObject(out.toString("UTF-8")))));
        } catch (Exception e) {
            throw new IllegalStateException("firebase-seed.json missing or unreadable", e);
        }
    }

    private static Object fromJson(Object json) throws org.json.JSONException {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        JSONObject object = (JSONObject) json;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    // ---- paths and values ----

    static List<String> path(String path) {
        // Segments are taken as they come, whereas Firebase throws a DatabaseException for a path
        // holding '.', '#', '$', '[' or ']'.
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static List<String> concat(List<String> base, List<String> more) {
        List<String> all = new ArrayList<>(base);
        all.addAll(more);
        return all;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Whole numbers become Long, other numbers Double, maps lose null and empty children. */
    @SuppressWarnings("unchecked")
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0E18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) {
                    map.put(String.valueOf(e.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // A List or a custom object ends in this exception, while Firebase stores a List as
        // children keyed 0, 1, 2 and writes an object's public fields and getters as children.
        throw new DatabaseException("Failed to parse node with class " + value.getClass().getName());
    }

    /** A deep copy whose maps keep their children in Firebase key order. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        List<String> keys = new ArrayList<>(((Map<String, Object>) value).keySet());
        Collections.sort(keys, KEY_ORDER);
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : keys) {
            map.put(key, copy(((Map<String, Object>) value).get(key)));
        }
        return map;
    }

    /** Keys that are 32-bit integers come first, in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a);
            Integer y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static Integer asInt(String key) {
        if (!key.matches("-?[0-9]{1,10}")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (Integer) (int) n : null;
    }

    /** Firebase's order of values: absent, false, true, numbers, strings, then nodes. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        return v instanceof String ? 4 : 5;
    }

    // ---- writes ----

    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            pushSequence++;
        } else {
            lastPushTime = now;
            // The random part holds only 48 bits, so the first four of its twelve characters start
            // as '-'; Firebase fills all twelve at random.
            pushSequence = random.nextLong() & 0xFFFFFFFFFFFFL;
        }
        return encode(now, 8) + encode(pushSequence, 12);
    }

    private static String encode(long n, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (n & 63));
            n >>>= 6;
        }
        return new String(chars);
    }

    /** Writes each key of values as a path below base, all before any event; null deletes. */
    synchronized Task<Void> write(final DatabaseReference ref, Map<String, Object> values,
                                  final DatabaseReference.CompletionListener listener) {
        List<List<String>> changed = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            List<String> at = concat(ref.path, path(e.getKey()));
            set(at, normalize(e.getValue()));
            changed.add(at);
        }
        for (Registration r : new ArrayList<>(registrations)) {
            for (List<String> at : changed) {
                if (related(r.query.path, at)) {
                    refresh(r);
                    break;
                }
            }
        }
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(null, ref);
                }
                done.setResult(null);
            }
        });
        return done.getTask();
    }

    @SuppressWarnings("unchecked")
    private void set(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        List<Map<String, Object>> chain = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < path.size() - 1; i++) {
            chain.add(node);
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new HashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
            chain.get(i).remove(path.get(i));
            node = chain.get(i);
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // ---- listeners and events ----

    synchronized void listen(final Query query, final ValueEventListener value, final ChildEventListener child, final boolean once) {
        final Registration r = new Registration(query, value, child);
        r.last = result(query);
        if (!once) {
            registrations.add(r);
        }
        if (value != null) {
            final DataSnapshot snapshot = new DataSnapshot(query.getRef(), r.last);
            post(new Runnable() {
                @Override
                public void run() {
                    if (r.active) {
                        value.onDataChange(snapshot);
                    }
                }
            });
        } else {
            diff(r, new LinkedHashMap<String, Object>(), children(r.last));
        }
    }

    /** Removes the listener where it listens at the query's location, as Firebase does. */
    synchronized void unlisten(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if ((r.value == listener || r.child == listener) && r.query.path.equals(query.path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private Object result(Query query) {
        return query.result(copy(get(root, query.path)));
    }

    private void refresh(final Registration r) {
        Object now = result(r.query);
        if (equal(now, r.last)) {
            return;
        }
        Object before = r.last;
        r.last = now;
        if (r.value != null) {
            final DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), now);
            post(new Runnable() {
                @Override
                public void run() {
                    if (r.active) {
                        r.value.onDataChange(snapshot);
                    }
                }
            });
        } else {
            diff(r, children(before), children(now));
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    /** Child events that take a listener's ordered list from before to now, one step at a time. */
    private void diff(final Registration r, Map<String, Object> before, Map<String, Object> now) {
        List<String> list = new ArrayList<>(before.keySet());
        for (String key : before.keySet()) {
            if (!now.containsKey(key)) {
                list.remove(key);
                final DataSnapshot gone = new DataSnapshot(r.query.getRef().child(key), before.get(key));
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (r.active) {
                            r.child.onChildRemoved(gone);
                        }
                    }
                });
            }
        }
        String previous = null;
        int index = 0;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            final String key = e.getKey();
            final String prev = previous;
            final DataSnapshot snapshot = new DataSnapshot(r.query.getRef().child(key), e.getValue());
            int at = list.indexOf(key);
            if (at < 0) {
                list.add(index, key);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (r.active) {
                            r.child.onChildAdded(snapshot, prev);
                        }
                    }
                });
            } else {
                if (at != index) {
                    list.remove(at);
                    list.add(index, key);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (r.active) {
                                r.child.onChildMoved(snapshot, prev);
                            }
                        }
                    });
                }
                if (!equal(before.get(key), e.getValue())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (r.active) {
                                r.child.onChildChanged(snapshot, prev);
                            }
                        }
                    });
                }
            }
            previous = key;
            index++;
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- snapshots to model objects ----

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class || type.isInstance(value) && !(value instanceof Number)) {
            return (T) value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Long.class || type == long.class) {
                return (T) Long.valueOf(n.longValue());
            }
            if (type == Integer.class || type == int.class) {
                // A number outside the int range wraps here, where Firebase throws a
                // DatabaseException.
                return (T) Integer.valueOf(n.intValue());
            }
            if (type == Double.class || type == double.class) {
                return (T) Double.valueOf(n.doubleValue());
            }
        }
        if (value instanceof Boolean && type == boolean.class) {
            return (T) value;
        }
        if (value instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            return bean((Map<String, Object>) value, type);
        }
        // A number asked for as float or Float falls through to this exception, where Firebase
        // converts it.
        throw new DatabaseException("Can't convert object of type " + value.getClass().getName()
                + " to type " + type.getName());
    }

    /** Each child goes to the setter or field of the same name, matched without regard to case. */
    private static <T> T bean(Map<String, Object> values, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Method setter = setter(type, e.getKey());
                if (setter != null) {
                    Object v = convert(e.getValue(), setter.getParameterTypes()[0]);
                    if (v != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, v);
                    }
                    continue;
                }
                // Any declared field is filled here, private ones included; Firebase sets only
                // public fields besides public setters.
                Field field = field(type, e.getKey());
                if (field != null) {
                    Object v = convert(e.getValue(), field.getType());
                    if (v != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(bean, v);
                    }
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not fill " + type.getName() + ": " + e);
        }
    }

    private static Method setter(Class<?> type, String key) {
        for (Method m : type.getMethods()) {
            if (m.getParameterTypes().length == 1 && m.getName().equalsIgnoreCase("set" + key)) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String key) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equalsIgnoreCase(key)) {
                    return f;
                }
            }
        }
        return null;
    }
}

/*
 * Stand-in for the platform's ClientViewProxy: the browser is absent, so every call a view queues
 * for it (control methods, field properties) is kept in order in getCalls(), where a run
 * reads what the client would have been told.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    /** One queued client call: its kind, the control key, the method/property name and the arguments. */
    public static class Call {
        private final String kind;
        private final String key;
        private final String name;
        private final List<Object> args;

        Call(String kind, String key, String name, Object... args) {
            this.kind = kind;
            this.key = key;
            this.name = name;
            this.args = args == null ? new ArrayList<>() : Arrays.asList(args);
        }

        public String getName() {
            return name;
        }

        public List<Object> getArgs() {
            return args;
        }

        @Override
        public String toString() {
            return kind + "(" + key + ", " + name + ", " + args + ")";
        }
    }

    private final List<Call> calls = new ArrayList<>();

    @Override
    public synchronized void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(new Call("invokeControlMethod", key, methodName, args));
    }

    public synchronized void setFieldProperty(String key, String property, Object value) {
        calls.add(new Call("setFieldProperty", key, property, new Object[] {value}));
    }

    public synchronized List<Call> getCalls() {
        return new ArrayList<>(calls);
    }
}

// Stand-in for the host's i18n factory: a proxy returning each method's @RuString text with {0}-style arguments filled.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory {
    private LocalizableFactory() {
    }

    public static <T> T create(Class<T> type) {
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            RuString text = method.getAnnotation(RuString.class);
            if (text != null) {
                // Without arguments the text is returned as written (MessageFormat would eat its quotes).
                return args == null || args.length == 0 ? text.value() : new MessageFormat(text.value()).format(args);
            }
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getName() + " messages";
                default:
                    throw new UnsupportedOperationException(method.toString());
            }
        });
        return type.cast(proxy);
    }
}

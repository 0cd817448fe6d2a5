/*
 * Finds an exception of a given type anywhere in a cause chain.
 */
package kz.mellavia.helper;

public final class ExceptionHelper {

    private ExceptionHelper() {
    }

    /**
     * The first throwable of that type in the cause chain, the given one included, or null.
     */
    public static <T> T getCause(Throwable throwable, Class<T> type) {
        // Example: a ParseException wrapping an IOException returns that IOException when asked
        // for IOException.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
        }
        return null;
    }
}

package com.dortaria.diffusion.java8;

/**
 * Helpers for throwing checked exceptions from lambdas whose functional interface declares none.
 */
public final class LambdaCheckedExceptionWorkarounds {

    /**
     * Only static methods; no instances.
     */
    private LambdaCheckedExceptionWorkarounds() {
    }

    /**
     * Throws {@code t} unchanged, without the compiler requiring it to be caught or declared.
     * The type parameter is inferred as an unchecked exception at the call site.
     *
     * @param t the exception to throw
     * @throws E never declared in practice; {@code t} is thrown as it is
     */
    @SuppressWarnings("unchecked")
    public static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
        // Generic casts are erased, so nothing checks this cast at run time, and t is thrown
        // unchanged.
        throw (E) t;
    }

}

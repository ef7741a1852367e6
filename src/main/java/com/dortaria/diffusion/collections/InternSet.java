package com.dortaria.diffusion.collections;

/**
 * Set of interned values. The correspondence is one--to--one.
 *
 * @param <E> the element type
 */
public interface InternSet<E> {
    /**
     * Intern the value. If there is no existing, corresponding value, then the supplied value is `promoted' to be
     * `the interned value'. Otherwise return the existing value.
     *
     * @param e the value to intern
     * @return the corresponding interned value
     */
    E intern(E e);
}

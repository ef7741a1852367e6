package com.dortaria.diffusion.topics.views;

import net.jcip.annotations.Immutable;

/**
 * A topic view specification and the name of the view.
 */
@Immutable
public final class NamedTopicViewSpecification {

    private final String name;
    private final String specification;

    /**
     * Constructor.
     *
     * @param name the view name
     * @param specification the view specification
     */
    public NamedTopicViewSpecification(String name, String specification) {
        this.name = name;
        this.specification = specification;
    }

    /**
     * @return the view name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the view specification
     */
    public String getSpecification() {
        return specification;
    }

    @Override
    public int hashCode() {
        // Both fields are dereferenced here and in equals, so neither may be null.
        return 31 * name.hashCode() + specification.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final NamedTopicViewSpecification other = (NamedTopicViewSpecification) obj;
        // Two specifications with the same text but different names are not equal.
        return name.equals(other.name) && specification.equals(other.specification);
    }

    @Override
    public String toString() {
        return "NamedTopicViewSpecification [" + name + ", " + specification + "]";
    }
}

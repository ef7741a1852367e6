package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * An immutable class representing a serialised object in the object container.
 *
 */
@Immutable
public final class SerialisedObject {

    private final SerialisedKey theKey;

    private final String theCreator;

    private final IBytes theSerialisedForm;

    /**
     * Constructor.
     *
     * @param key the key
     * @param creator the creator
     * @param serialisedForm the serialised form
     */
    public SerialisedObject(SerialisedKey key, String creator, IBytes serialisedForm) {
        theKey = key;
        theCreator = creator;
        theSerialisedForm = serialisedForm;
    }

    /**
     * Return the key.
     *
     * @return key
     */
    public SerialisedKey getKey() {
        return theKey;
    }

    /**
     * Return the type.
     *
     * @return type
     */
    public SerialisedKey.Type getType() {
        return theKey.getType();
    }

    /**
     * Return the name.
     *
     * @return name
     */
    public String getName() {
        return theKey.getName();
    }

    /**
     * Return the creator.
     *
     * @return creator
     */
    public String getCreator() {
        return theCreator;
    }

    /**
     * Return the serialised form.
     *
     * @return serialised form
     */
    public IBytes getSerialisedForm() {
        return theSerialisedForm;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Every field is dereferenced here and in equals, so a null key, creator or serialised
        // form makes hashing and comparison throw; constructing with nulls is allowed but such an
        // object cannot be used as a map value safely.
        result = prime * result + theKey.hashCode();
        result = prime * result + theCreator.hashCode();
        // Equality and hashing include the serialised bytes, so two objects with the same key and
        // creator but different content are distinct.
        result = prime * result + theSerialisedForm.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SerialisedObject other = (SerialisedObject) obj;
        return theKey.equals(other.theKey)
            && theCreator.equals(other.theCreator)
            && theSerialisedForm.equals(other.theSerialisedForm);
    }

    @Override
    public String toString() {
        // The key is printed under the label Name and may include its type as well as its name.
        return "SerialisedObject [Name=" + theKey + ", Creator=" + theCreator
            + ", Serialised Form=" + theSerialisedForm + "]";
    }

}

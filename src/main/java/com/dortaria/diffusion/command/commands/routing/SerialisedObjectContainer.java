package com.dortaria.diffusion.command.commands.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * Responsible for storing serialised forms of objects such as topic views and security stores.
 */
@NotThreadSafe
public final class SerialisedObjectContainer {

    private final Map<String, List<SerialisedObject>> theSecurityStores;

    private final Map<SerialisedKey, SerialisedObject> theTopicViews;

    private final Map<SerialisedKey, SerialisedObject> theOthers;

    /**
     * Constructor.
     */
    public SerialisedObjectContainer() {
        theSecurityStores = new LinkedHashMap<>(2);
        theTopicViews = new LinkedHashMap<>();
        theOthers = new HashMap<>();
    }

    /**
     * Constructor.
     *
     * @param serialiseds collection of serialised objects
     */
    public SerialisedObjectContainer(Collection<SerialisedObject> serialiseds) {
        this();
        // Adding in collection order matters: an update followed later by a store with the same
        // name is discarded by the store.
        serialiseds.forEach(v -> add(v));
    }

    /**
     * Add an object to the container.
     *
     * @param object a serialised object
     */
    public void add(SerialisedObject object) {
        SerialisedKey key = object.getKey();
        SerialisedKey.Type type = key.getType();
        if (type == SerialisedKey.Type.TOPIC_VIEW) {
            theTopicViews.put(key, object);
        }
        else if (type == SerialisedKey.Type.SECURITY_STORE) {
            List<SerialisedObject> list = new ArrayList<>();
            list.add(object);
            // A full security store replaces whatever was held for that name, discarding earlier
            // updates, so the list always starts with the store itself.
            theSecurityStores.put(key.getName(), list);
        }
        else if (type == SerialisedKey.Type.SECURITY_STORE_UPDATE) {
            // An update is appended to the list for its name; if no store has been added yet the
            // list begins with the update, so order of arrival decides list order.
            theSecurityStores.computeIfAbsent(key.getName(), k -> new ArrayList<>()).add(object);
        }
        else {
            theOthers.put(key, object);
        }
    }

    /**
     * Remove an object from the container.
     *
     * @param key the key of the object
     */
    public void remove(SerialisedKey key) {
        SerialisedKey.Type type = key.getType();
        if (type == SerialisedKey.Type.TOPIC_VIEW) {
            theTopicViews.remove(key);
        }
        else if (type == SerialisedKey.Type.SECURITY_STORE || type == SerialisedKey.Type.SECURITY_STORE_UPDATE) {
            // Removing either a store or an update drops the whole list for that name, the store
            // and all its updates together.
            theSecurityStores.remove(key.getName());
        }
        else {
            theOthers.remove(key);
        }
    }

    /**
     * Gets the security stores.
     *
     * @return list of the security stores
     */
    public List<SerialisedObject> getSecurityStores() {
        // Flattens per-name lists in insertion order of names, keeping each store before the
        // updates added after it.
        return theSecurityStores.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Gets the topic views.
     *
     * @return list of the topic views
     */
    public List<SerialisedObject> getTopicViews() {
        return new ArrayList<>(theTopicViews.values());
    }

    /**
     * Gets the other serialised objects.
     *
     * @return list of other objects
     */
    public List<SerialisedObject> getOthers() {
        return new ArrayList<>(theOthers.values());
    }

    /**
     * Gets all the objects.
     *
     * @return list of objects
     */
    public List<SerialisedObject> getAll() {
        // Order is security stores first, then topic views, then others; within others order is
        // unspecified because that map is a HashMap.
        List<SerialisedObject> securityStores = getSecurityStores();
        List<SerialisedObject> allValues = new ArrayList<SerialisedObject>(
            securityStores.size() + theTopicViews.size() + theOthers.size());
        allValues.addAll(securityStores);
        allValues.addAll(theTopicViews.values());
        allValues.addAll(theOthers.values());
        return allValues;
    }

    /**
     * Clear values from the container.
     */
    public void clear() {
        theSecurityStores.clear();
        theTopicViews.clear();
        theOthers.clear();
    }

    /**
     * Gets the total number of objects.
     *
     * @return the number of objects
     */
    public int size() {
        // Counts every store and update individually, not the number of names, so one store plus
        // two updates counts as three.
        return theTopicViews.size() + getSecurityStores().size() + theOthers.size();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + theOthers.hashCode();
        result = prime * result + theSecurityStores.hashCode();
        result = prime * result + theTopicViews.hashCode();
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
        SerialisedObjectContainer other = (SerialisedObjectContainer) obj;
        // Equality compares the per-name lists, so the same stores and updates added in a
        // different order are unequal.
        return theSecurityStores.equals(other.theSecurityStores)
            && theTopicViews.equals(other.theTopicViews)
            && theOthers.equals(other.theOthers);
    }

    @Override
    public String toString() {
        return "SerialisedContainer [SecurityStores=" + theSecurityStores
            + ", TopicViews=" + theTopicViews + ", Others=" + theOthers + "]";
    }

}

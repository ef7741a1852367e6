package com.dortaria.diffusion.command.commands.routing;

import java.util.List;

/**
 * Defines methods for replication requests from SerialisedObjectContainer.
 */
public interface SerialisedObjectClusterServices {

    /**
     * Replaces a object on other nodes.
     *
     * @param object the object to replace
     */
    void replaceFromCluster(SerialisedObject object);

    /**
     * Recovers a list of objects from other nodes.
     *
     * @param objects the list of objects
     */
    void recoverFromCluster(List<SerialisedObject> objects);

    /**
     * Removes a object on other nodes.
     *
     * @param objectName the name of the object to remove
     */
    void removeFromCluster(String objectName);


    /**
     * Recovers the objects held locally.
     */
    void recoverFromLocal();

}

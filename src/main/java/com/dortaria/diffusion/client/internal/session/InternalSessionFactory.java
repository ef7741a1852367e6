package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.CascadeEventListener;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;

/**
 * Factory to create a new session.
 *
 */
public interface InternalSessionFactory {

  /**
   * Create a new session.
   *
   * @param attributes the attributes applied to the session
   * @param serviceRegistry the provider of the services known to the client for the session
   * @param activityMonitor for the session
   * @param topicRouting the topic routing
   * @param cascadeListener the cascade listener for the session
   *
   * @return a new session
   */
  InternalSession create(
      SessionAttributes attributes,
      MutableServiceRegistry serviceRegistry,
      SessionActivityMonitor activityMonitor,
      TopicRouting topicRouting,
      CascadeEventListener cascadeListener);

}

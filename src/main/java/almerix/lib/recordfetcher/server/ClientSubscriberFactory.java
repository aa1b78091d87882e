package almerix.lib.recordfetcher.server;

/**
 * This class creates a {@link ClientSubscriber} for us. It does not make sense to use this, since
 * this is just an interface, but {@link com.google.inject.assistedinject.FactoryModuleBuilder}
 * requires it.
 *
 */
public interface ClientSubscriberFactory {

    /**
     * Create a new {@link ClientSubscriber}
     * @param client the client that will be used by the subscriber.
     * @return the subscriber.
     */
    public ClientSubscriber createSubscriberHandler(Client client);
}

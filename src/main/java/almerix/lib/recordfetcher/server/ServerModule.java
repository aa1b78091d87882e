/*
 * Wires the server. The assisted factory makes one ClientSubscriberImpl per client, and a single
 * DeltaCrawlerSession instance is shared by the publisher and every subscriber, which the snapshot
 * lock in ClientSubscriberImpl depends on. The publisher and the Netty handler are eager
 * singletons, built when the injector is created.
 */
package almerix.lib.recordfetcher.server;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import almerix.lib.recordfetcher.DeltaCrawlerSession;
import almerix.lib.recordfetcher.server.netty.ClientHandler;

public class ServerModule extends AbstractModule{

@Override
protected void configure() {
    install(new FactoryModuleBuilder()
            .implement(ClientSubscriber.class, ClientSubscriberImpl.class)
            .build(ClientSubscriberFactory.class));
    bind(DeltaCrawlerSession.class).toInstance(new DeltaCrawlerSession());
    bind(DeltaEventPublisher.class).to(DeltaEventPublisherImpl.class).asEagerSingleton();
    bind(ClientHandler.class).asEagerSingleton();
}


}

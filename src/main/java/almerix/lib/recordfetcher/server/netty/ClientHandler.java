/*
 * Ties each Netty channel's lifetime to a ClientSubscriber. channelActive creates a client with a
 * random UUID id and stores its subscriber in a channel attribute. Incoming maps are dispatched by
 * their "type" entry to subscribe or unsubscribe, and channel close or an exception ends the
 * subscription. Removing the attribute whenever a subscription ends keeps these handler paths from
 * calling clientUnsubscribed twice for one channel.
 */
package almerix.lib.recordfetcher.server.netty;

import com.google.inject.Inject;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.Map;
import java.util.UUID;

import almerix.lib.recordfetcher.server.Client;
import almerix.lib.recordfetcher.server.ClientSubscriber;
import almerix.lib.recordfetcher.server.ClientSubscriberFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable because one singleton instance serves every channel; per-channel state lives only in
 * the attribute, never in fields.
 */
@ChannelHandler.Sharable
public class ClientHandler extends SimpleChannelInboundHandler<Map<String, Object>> {

    private final ClientSubscriberFactory subscriberHandlerFactory;

    private Logger log = LoggerFactory.getLogger(ClientHandler.class);
    private AttributeKey<ClientSubscriber> subscriberHandlerKey;

    @Inject
    public ClientHandler(
            ClientSubscriberFactory subscriberHandlerFactory) {
        super();
        this.subscriberHandlerFactory = subscriberHandlerFactory;
        subscriberHandlerKey = AttributeKey.newInstance("client");

    }

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, Map<String, Object> msg) throws Exception {
        Attribute<ClientSubscriber> subscriberAttr = ctx.attr(subscriberHandlerKey);
        ClientSubscriber subscriber = subscriberAttr.get();
        // A null attribute means this channel's subscription has already ended, so any further
        // message just closes the channel.
        if(subscriber != null) {
            try {
                log.info("Received message from subscriber {}", subscriber.getClient().getId());
                processMessage(ctx, subscriber, msg);
            }catch (Exception e)
            {
                // Exceptions from processMessage are logged here and the channel stays open.
                // Examples are a NullPointerException when a missing or null "type" reaches the
                // switch, or a ClassCastException when it is not a string.
                log.error("ERROR IN PROCESS", e);
            }

        }
        else
        {
            log.debug("Subscriber is null");
            ctx.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        log.error("Exception caught ", cause);
        Attribute<ClientSubscriber> subscriberAttr = ctx.attr(subscriberHandlerKey);
        // getAndRemove claims the subscriber, so the channelInactive triggered by the close below
        // finds nothing and does not unsubscribe again.
        ClientSubscriber subscriber = subscriberAttr.getAndRemove();
        ctx.close();
        if(subscriber != null) {
            try {
                subscriber.clientUnsubscribed(cause);
            }catch (Exception e)
            {
                log.error("ERROR IN SUBSCRIBER IMPL", e);
            }
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {

        super.channelActive(ctx);
        // Each connection gets a fresh random id. The subscriber is created now but is not
        // subscribed to deltas until a subscribe message arrives.
        Client client = new NettyClient(UUID.randomUUID().toString(), ctx);
        log.debug("Channel is active with client key {}", client.getId());

        ClientSubscriber subscriber = subscriberHandlerFactory.createSubscriberHandler(client);
        Attribute<ClientSubscriber> subscriberAttr = ctx.attr(subscriberHandlerKey);
        subscriberAttr.set(subscriber);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);

        Attribute<ClientSubscriber> subscriberAttr = ctx.attr(subscriberHandlerKey);
        ClientSubscriber subscriber = subscriberAttr.getAndRemove();
        if(subscriber != null) {
            try {
                log.debug("Channel is inactive with client key {}", subscriber.getClient().getId());
                subscriber.clientUnsubscribed(null);
            }catch (Exception e)
            {
                log.error("ERROR IN SUBSCRIBER IMPL", e);
            }
        }
        else
        {
            log.debug("Channel is inactive with NULL client key");
        }
    }

    private void processMessage(ChannelHandlerContext ctx, ClientSubscriber subscriber, Map<String, Object> msg) {
        String msgType = (String) msg.get("type");
        // TODO: use enum for this.
        log.info("Message type: {}", msgType);
        // Matching is exact: only the all-caps and all-lowercase spellings are recognised, and any
        // other value is logged and ignored.
        switch (msgType) {
        case "SUBSCRIBE":
        case "subscribe":
            subscriber.clientSubscribed();
            break;
        case "UNSUBSCRIBE":
        case "unsubscribe":
            subscriber.clientUnsubscribed(null);
            Attribute<ClientSubscriber> subscriberAttr = ctx.attr(subscriberHandlerKey);
            // The attribute is removed before closing so that the resulting channelInactive skips
            // a second clientUnsubscribed call.
            subscriberAttr.remove();
            ctx.close();
            break;
        default:
            log.info("Unknown message type: {}", msgType);
            break;
        }
    }

}

/*
 * A Client backed by a Netty channel context. send serialises a message to a JSON string with
 * Jackson, writes and flushes it, and turns the Netty write future into a
 * CompletableFuture<Boolean>.
 */
package almerix.lib.recordfetcher.server.netty;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.CompletableFuture;

import almerix.lib.recordfetcher.server.Client;
import almerix.lib.recordfetcher.server.protocol.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClient extends Client {

    private static Logger log = LoggerFactory.getLogger(NettyClient.class);

    private final ChannelHandlerContext ctx;
    private final ObjectMapper mapper;

    public NettyClient(String clientId, ChannelHandlerContext ctx) {
        super();
        this.ctx = ctx;
        this.mapper = new ObjectMapper();
        setId(clientId);
    }

    @Override
    public CompletableFuture<Boolean> send(Message message) {
        // A null message fails synchronously, whereas a serialisation failure is reported through
        // the returned future, where callers' exceptionally handlers see it.
        if (message == null) {
            throw new IllegalArgumentException("message cannot be null");
        }

        CompletableFuture<Boolean> result = new CompletableFuture<>();

        String sendingMsg = null;
        try {
            sendingMsg = mapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            log.error("Cannot serialize object " + message, e);
            result.completeExceptionally(e);
            return result;
        }


        ChannelFuture future = ctx.writeAndFlush(sendingMsg);
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                // A failed write completes exceptionally with its cause; otherwise the result is
                // isSuccess(), which is false for a write cancelled without a cause.
                if (future.cause() != null) {
                    result.completeExceptionally(future.cause());
                } else {
                    result.complete(future.isSuccess());
                }

            }
        });

        return result;
    }

    @Override
    public void disconnect() {
        // Closing the context closes the channel, after which ClientHandler.channelInactive ends
        // the subscription.
        this.ctx.close();
    }



}

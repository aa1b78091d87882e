/*
 * Wires the server together and runs it until its listening channel closes. main gets the
 * publisher and one ClientHandler from a Guice injector and initialises the publisher before the
 * port opens. Each accepted connection then gets a pipeline that turns newline-ended UTF-8 lines
 * into Maps for that same ClientHandler, and turns the Strings it writes back into lines.
 */
package almerix.lib.recordfetcher.server.netty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;
import java.util.Map;

import almerix.lib.recordfetcher.server.DeltaEventPublisher;
import almerix.lib.recordfetcher.server.ServerModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the server: follows the crawler's feed and serves {@link ClientHandler} on a TCP port, one
 * JSON message a line each way.
 */
public class NettyServer {
    private static Logger log = LoggerFactory.getLogger(NettyServer.class);

    /**
     * Bytes a line may reach before LineBasedFrameDecoder rejects it as too long.
     */
    private static final int MAX_LINE_LENGTH = 65536;

    public static void main(String[] args) throws InterruptedException {
        // The first argument is the port, or 7000 if there is none; a non-numeric argument makes
        // parseInt throw before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        Injector injector = Guice.createInjector(new ServerModule());
        injector.getInstance(DeltaEventPublisher.class).init();
        ClientHandler clientHandler = injector.getInstance(ClientHandler.class);
        ObjectMapper mapper = new ObjectMapper();

        // One group both accepts connections and serves them.
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            ServerBootstrap bootstrap = new ServerBootstrap()
                    .group(group)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            // Inbound bytes pass the handlers from first to last and skip the
                            // encoder, so ClientHandler gets a Map; outbound Strings pass from
                            // last to first, through encode and then StringEncoder.
                            channel.pipeline().addLast(
                                    new LineBasedFrameDecoder(MAX_LINE_LENGTH),
                                    new StringDecoder(CharsetUtil.UTF_8),
                                    new StringEncoder(CharsetUtil.UTF_8),
                                    new MessageToMessageCodec<String, String>() {
                                        @Override
                                        protected void decode(ChannelHandlerContext ctx, String line, List<Object> out)
                                                throws Exception {
                                            // A line that is not a JSON object makes readValue
                                            // throw, so the decode fails instead of passing
                                            // anything on.
                                            out.add(mapper.readValue(line, Map.class));
                                        }

                                        @Override
                                        protected void encode(ChannelHandlerContext ctx, String message,
                                                List<Object> out) {
                                            // Adds the newline that the reading side splits lines
                                            // on.
                                            out.add(message + "\n");
                                        }
                                    },
                                    clientHandler);
                        }
                    });
            log.info("Serving clients on port {}", port);
            // Waits for the bind, then blocks main until the server channel closes, after which
            // the finally shuts the group down.
            bootstrap.bind(port).sync().channel().closeFuture().sync();
        } finally {
            group.shutdownGracefully();
        }
    }
}

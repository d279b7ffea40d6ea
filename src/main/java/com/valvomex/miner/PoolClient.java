package com.valvomex.miner;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Plain TCP connection to the mining pool, which speaks one JSON message per line. It reads and
 * writes through a blocking SocketChannel, so interrupting a thread blocked in it closes the
 * channel and throws ClosedByInterruptException.
 */
class PoolClient {
    private final SocketChannel channel;
    private final ByteBuffer input = ByteBuffer.allocate(4096);

    PoolClient(String host, int port) throws IOException {
        channel = SocketChannel.open(new InetSocketAddress(host, port));
        // Starts empty, so the first readByte fills it.
        input.flip();
    }

    SocketChannel getChannel() {
        return channel;
    }

    /**
     * Only the miner thread reads. At the end of the stream it throws EOFException.
     */
    byte readByte() throws IOException {
        if (!input.hasRemaining()) {
            input.clear();
            int count = channel.read(input);
            input.flip();
            if (count < 0)
                throw new EOFException("connection closed by the pool");
        }
        return input.get();
    }

    /**
     * The login and the workers' submits may write at the same time, so whole messages are
     * written under the lock.
     */
    synchronized void write(byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.hasRemaining())
            channel.write(buffer);
    }

    void close() {
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

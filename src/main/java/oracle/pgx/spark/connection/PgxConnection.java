package oracle.pgx.spark.connection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.spark.table.GraphTableEot;

/**
 * A connection to a data listener of the graph server: Java object streams over a socket. Tuples
 * are written with the stream reset, so a long table keeps no back references.
 */
public class PgxConnection {
    private final DataListener listener;
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    public PgxConnection(DataListener listener) {
        this.listener = listener;
    }

    public void connect() throws IOException {
        socket = new Socket(listener.getHost(), listener.getPort());
        out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.flush();
        in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    public void writeScheme(GraphTableScheme scheme) throws IOException {
        out.writeObject(scheme);
    }

    public void writeTuple(GraphTableTuple tuple) throws IOException {
        out.writeObject(tuple);
        out.reset();
    }

    public void writeEot(GraphTableEot eot) throws IOException {
        out.writeObject(eot);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public GraphTableScheme readScheme() throws IOException, ClassNotFoundException {
        return (GraphTableScheme) in.readObject();
    }

    /**
     * @throws java.io.EOFException at the end of the stream
     */
    public GraphTableTuple readTuple() throws IOException, ClassNotFoundException {
        return (GraphTableTuple) in.readObject();
    }

    public GraphTableEot readEot() throws IOException, ClassNotFoundException {
        return (GraphTableEot) in.readObject();
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    public void quietlyClose() {
        try {
            close();
        } catch (IOException e) {
            // nothing left to do with a connection that fails to close
        }
    }
}

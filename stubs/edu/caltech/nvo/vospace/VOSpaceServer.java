/*
 * Stand-in for the part of the VOSpace service that serves file transfers
 * (the service is a separate program that no registry serves): it listens
 * on the port given, and hands each client connection, with the service's
 * MetaStore, to a VOSpaceFileWorker in its own thread.
 *
 * Usage: VOSpaceServer port
 */
package edu.caltech.nvo.vospace;

import edu.caltech.nvo.vospace.meta.MetaStore;

import java.io.IOException;
import java.net.Socket;

import fentatix.PConfig;
import fentatix.PServerSocket;
import fentatix.PSocket;
import fentatix.apps.VOSpaceFileWorker;

public class VOSpaceServer
{
    public static void main( String[] args )
        throws IOException
    {
        PServerSocket server = new PServerSocket( Integer.parseInt( args[0] ) );
        MetaStore meta = new MetaStore();

        while ( true ) {
            Socket socket = null;
            try {
                socket = server.accept();
            }
            catch ( IOException e ) {
                PConfig.logMessage( e.getMessage() );
                continue;
            }
            if ( socket instanceof PSocket ) {
                new Thread( new VOSpaceFileWorker( (PSocket) socket, meta ) ).start();
            }
        }
    }
}

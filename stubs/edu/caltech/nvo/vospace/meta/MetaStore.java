/*
 * Stand-in for the metadata store of the VOSpace service, a separate
 * program that no registry serves: it records that a transfer of a file
 * has completed by printing one line naming the file.
 */
package edu.caltech.nvo.vospace.meta;

import java.sql.SQLException;

public class MetaStore
{
    public void completeTransfer( String filename )
        throws SQLException
    {
        System.out.println( "VOSpace transfer completed: " + filename );
    }
}

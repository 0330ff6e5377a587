/*
 * Stand-in for the IAIK class of the same name (a commercial library that
 * no registry serves): an ASN.1 object identifier, with the one constant
 * fentatix uses.
 */
package iaik.asn1;

public class ObjectID
{
    public static final ObjectID commonName = new ObjectID( "2.5.4.3" );

    private String id_ = null;

    public ObjectID( String id )
    {
        id_ = id;
    }

    public String getID()
    {
        return id_;
    }

    @Override
    public boolean equals( Object o )
    {
        return ( o instanceof ObjectID ) && id_.equals( ( (ObjectID) o ).id_ );
    }

    @Override
    public int hashCode()
    {
        return id_.hashCode();
    }
}

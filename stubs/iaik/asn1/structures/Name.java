/*
 * Stand-in for the IAIK class of the same name (a commercial library that
 * no registry serves): an X.500 distinguished name as a list of RDNs, most
 * general first, built on BouncyCastle's X500Name.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Name implements Principal
{
    private List<ObjectID> types_ = new ArrayList<ObjectID>();
    private List<String> values_ = new ArrayList<String>();

    public Name( X500Name name )
    {
        RDN[] rdns = name.getRDNs();
        for ( int i = 0; i < rdns.length; i++ ) {
            AttributeTypeAndValue tv = rdns[i].getFirst();
            ASN1Encodable value = tv.getValue();
            addRDN( new ObjectID( tv.getType().getId() ),
                    value instanceof ASN1String ? ( (ASN1String) value ).getString()
                                                : IETFUtils.valueToString( value ) );
        }
    }

    /** Adds the most specific RDN */
    public void addRDN( ObjectID type, String value )
    {
        types_.add( type );
        values_.add( value );
    }

    /** The value of the first RDN of this type, or null */
    public Object getRDNValue( ObjectID type )
    {
        int i = types_.indexOf( type );
        return i < 0 ? null : values_.get( i );
    }

    public X500Name toX500Name()
    {
        X500NameBuilder builder = new X500NameBuilder( BCStyle.INSTANCE );
        for ( int i = 0; i < types_.size(); i++ ) {
            builder.addRDN( new ASN1ObjectIdentifier( types_.get( i ).getID() ), values_.get( i ) );
        }
        return builder.build();
    }

    public String getName()
    {
        return toString();
    }

    @Override
    public String toString()
    {
        return toX500Name().toString();
    }

    @Override
    public boolean equals( Object o )
    {
        return ( o instanceof Name ) && types_.equals( ( (Name) o ).types_ )
            && values_.equals( ( (Name) o ).values_ );
    }

    @Override
    public int hashCode()
    {
        return values_.hashCode();
    }
}

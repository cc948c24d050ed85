package ie.garlabex.ac.world;

import ie.garlabex.ac.world.idf.IdentityFeature;

import java.util.Hashtable;

/**
 * a singly linked list of IdentityFeatures
 */
public class IdentityFeatureLinkedList {

    private IdentityFeatureLinkedList _next;

    private IdentityFeature _idf;

    private Hashtable _animations;

    public IdentityFeatureLinkedList( IdentityFeature idf ) {
        _idf = idf;
        _next = null;
    }

    public IdentityFeature getIdentityFeature() {
        return _idf;
    }


    /**
     * recursively finds the end of the chain and adds the new list
     */
    public void add( IdentityFeatureLinkedList idf ) {

        // Appending walks the whole chain recursively, so it is linear in length and deep chains
        // use deep stacks.
        if ( isLast() ) {
            _next = idf;
        } else {
            _next.add( idf );
        }
    }

    /**
     * recursively walks down the chain to find the element at the specified index
     */
    public IdentityFeatureLinkedList getIndex( int i ) {

        // Zero or a negative index gives this element. An index past the end gives null.
        if ( i <= 0 ) {
            return this;
        }

        if ( isLast() ) {
            return null;
        }

        return _next.getIndex( i - 1 );
    }

    /**
     * recursively walks down the chain and unlinks the element at the specified index
     */
    public void removeIndex( int i ) {

        // Index 0, the head itself, cannot be removed, and negative values do nothing. An index
        // past the end throws NullPointerException.
        if ( i == 1 ) {
            _next = _next.getNext();

        } else if ( i > 1 ) {
            _next.removeIndex( i - 1 );
        }
    }

    public boolean isLast() {
        return ( _next == null );
    }

    public IdentityFeatureLinkedList getNext() {
        return _next;
    }
}

package net.mitatia.andcad_demo;

import java.util.EventObject;

/**
 * The <code>ValueEvent</code> class extends <code>EventObject</code>.
 * 
 * <p> {@link ValueEvent} provides a fired event and an optional value. Separate constructors handle
 * sending any textual information.
 */
public final class ValueEvent extends EventObject
{
    /**
    * Value message...Usually an index.
    */
    public int value;

    /**
    * Second optional value.
    */
    public int secondValue;

    /**
    * Textual message.
    */
    public String text;

    /**
    * Shortcut for sending a value message by a class instance.
    * 
    * @param source     Instance sending the value notification.
    * @param newValue   The index or value to be sent.
    */
    public ValueEvent(final Object source, final int newValue)
    {
        super(source);
        value = newValue;
    }

    /**
    * Shortcut for sending two value messages by a class instance.
    * 
    * @param source     Instance sending the value notification.
    * @param newVal1    The first index or value to be sent.
    * @param newVal2    The second index or value to be sent.
    */
    public ValueEvent(final Object source, final int newVal1, final int newVal2)
    {
        super(source);
        value = newVal1;
        secondValue = newVal2;
    }

    /**
    * Shortcut for sending a string message by a class instance.
    * 
    * @param source     Instance sending the string notification.
    * @param newString  The string message to be sent.
    */
    public ValueEvent(final Object source, final String newString)
    {
        super(source);
        // A string event always carries the value 2
        value = 2;
        text = newString;
    }
}

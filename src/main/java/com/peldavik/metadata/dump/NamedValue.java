/*
 * Pairs a display text with an optional number and suffix; toString returns only the text, so
 * printing it shows just that.
 */
package com.peldavik.metadata.dump;

class NamedValue
{

    String text;
    long number;
    String suffix;

    NamedValue(String text)
    {
        this.text = text;
    }

    NamedValue(String text, long number, String suffix)
    {
        this.text = text;
        this.number = number;
        this.suffix = suffix;
    }

    @Override
    public String toString()
    {
        return text;
    }
}

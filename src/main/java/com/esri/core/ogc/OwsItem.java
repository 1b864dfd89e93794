package com.esri.core.ogc;

import java.util.Stack;

import org.xml.sax.Attributes;

// abstract base class for the items of the OWS object model parsed from XML
public abstract class OwsItem
{
    // stack to record the current item/element:
    protected Stack<String> mStack = new Stack<String>();
    
    // string buffer to record the temporary string during [characters] event.
    protected StringBuilder mData = null;
    
    // Receive notification of character data inside an element.
    public void characters (char[] ch, int start, int length)
    {
        // Text is kept only while an element is open and its start has reset the buffer. Text that
        // arrives after a child element closes is dropped, so only leaf text survives.
        if ((mStack.empty() == false) && (mData != null))
            mData.append(new String(ch, start, length));
    }
    
    // Receive notification of the end of an element.
    public void endElement(String qName)
    {
        // The closing name is not checked; whatever is on top of the stack is popped. Subclasses
        // must read mData before calling this, because it is cleared here.
        if (!mStack.empty())
            mStack.pop();
        mData = null;
    }

    // Get the current item.
    protected String getCurrentTagName()
    {
        return (mStack.empty()) ? "" : mStack.peek();
    }
    
    // Return current stack size
    protected int getStackSize()
    {
        return mStack.size();
    }
    
    // Receive notification of the start of an element.
    public void startElement(String qName, Attributes attributes)
    {
        // A new buffer on every start means a parent's text before its first child is discarded.
        mStack.push(qName);
        mData = new StringBuilder();
    }
};

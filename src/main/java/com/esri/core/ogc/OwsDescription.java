package com.esri.core.ogc;

// OWS Description class.
public class OwsDescription extends OwsItem
{
    private String title = "";
    private String abstractText = "";
    
    // set the title.
    private void setTitle(String text)
    {
        // A Title counts only when it is the sole element recorded on this item's stack, so titles
        // nested inside child elements are ignored. Empty text keeps the previous value.
        if (mStack.size() == 1)
        {
            if (text != null && text.length() > 0)
                title = text;
        }
    }
    
    // set the abstract text for the description.
    private void setAbstractText(String text)
    {
        if (mStack.size() == 1)
        {
            if (text != null && text.length() > 0)
                abstractText = text;
        }
    }
        
    public OwsDescription ()
    {
    }

    /**
     * This runs before the pop in OwsItem.endElement, so the current tag is still the element
     * being closed.
     */
    @Override
    public void endElement (String qName)
    {
        String tag = getCurrentTagName();
        if ("Title".equals(tag)) {
            setTitle (mData.toString());
        }
        else if ("Abstract".equals(tag)) {
            setAbstractText (mData.toString());
        }
        super.endElement(qName);
    }

    // the abstract text of the description.
    public String getAbstract()
    {
        return abstractText;
    }
    
    // the title of the description.
    public String getTitle()
    {
        return title;
    }
}

package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Enumerates search results, appending pages to elements on demand. Each new request starts at
 * nextStart.
 */
public class ResultCursor implements Enumeration
{

    int total = 0;
    int start = 0;
    int num = 0;
    int nextStart = 0;
    int position = 0;
    // results the filter dropped, which total leaves out
    int dropped = 0;

    // used when requesting to get next pages

    String url = "";
    /**
     * This is the caller's own map. Every page load overwrites its "start" entry.
     */
    HashMap params = null;
    Class elementClass = null;
    Filter filter = null;

    List elements = new ArrayList();
    Catalog catalog;

    protected ResultCursor(Catalog catalog, String url, HashMap params, JsonParser parser, Class elementClass, Filter filter)
    {
        this.elementClass = elementClass;
        this.filter = filter;
        this.url = url;
        this.params = params;
        this.catalog = catalog;
        init(parser);
    }

    /**
     * A failed request is printed, leaves elements unchanged and ends the results at them.
     */
    private void loadNextPage()
    {
        try
        {
            params.put("start", "" + nextStart);
            JsonParser parser = JsonRequestHandler.openParser(url, params);
            init(parser);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            total = elements.size();
        }

    }

    public int available()
    {
        return elements.size();
    }

    public void close()
    {

    }

    public int getCount()
    {
        return total;
    }

    public List getElements(int startingIndex, int endIndex)
    {

        List items = null;

        // With 10 per page, total 25 and endIndex 14, this loads one more page, so 20 elements are
        // held.
        while (endIndex > (elements.size() - 1) && elements.size() < total)
        {
            loadNextPage();
        }

        // endIndex is clamped to total: with total 25 and endIndex 30, the range ends at 25.
        if (endIndex < total)
        {
            items = elements.subList(startingIndex, endIndex + 1);
        }
        else
            { // selected End >= total
                items = elements.subList(startingIndex, total);
            }

        return items;
    }

    public boolean hasMoreElements()
    {
        return position != total;
    }

    protected void init(JsonParser parser)
    {
        try
        {
            // This lets raw control characters inside JSON strings parse instead of failing.
            parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

            while (parser.nextToken() != JsonToken.END_OBJECT)
            {
                String fieldname = parser.getCurrentName();
                parser.nextToken();

                if (fieldname.equals("total"))
                {
                    total = parser.getIntValue() - dropped;
                }
                else if (fieldname.equals("start"))
                {
                    start = parser.getIntValue();
                }
                else if (fieldname.equals("num"))
                {
                    num = parser.getIntValue();
                }
                else if (fieldname.equals("nextStart"))
                {
                    nextStart = parser.getIntValue();
                }
                else if (fieldname.equals("results") || fieldname.equals("relatedItems"))
                {

                    if (parser.getCurrentToken() != JsonToken.START_ARRAY)
                    {
                        throw new RuntimeException("Invalid Json response..");

                    }

                    while (parser.nextToken() != JsonToken.END_ARRAY)
                    {

                        // Each fromJson consumes its element through its END_OBJECT. Filtered-out
                        // elements are dropped and not counted in total.
                        PageableResultType element = ((PageableResultType) elementClass.newInstance());
                        boolean qualify = element.fromJson(parser, this.filter, this.catalog);
                        if (qualify)
                        {
                            elements.add(element);
                        }
                        else
                        {
                            dropped++;
                            total--;
                        }
                    }
                    // atualiza os elementos

                }
            }

            // start, num and nextStart all 0: the response is treated as a
            // single page holding every element
            if (start == 0 && num == 0 && nextStart == 0)
            {
                start = 0; // assumed internally, not coming from the
                           // resultset

                total = elements.size();
                // sort using the elements' own ordering
                PriorityQueue<PageableResultType> pQueue = new PriorityQueue(Math.max(1, total), new Comparator<PageableResultType>()
                {
                    @Override
                    public int compare(PageableResultType firstElement, PageableResultType secondElement)
                    {
                        return firstElement.compare(secondElement);
                    }

                });

                for (PageableResultType resultType:(List<PageableResultType>) elements)
                {
                    pQueue.add(resultType);
                }

                // in descending order
                for (int i = elements.size() - 1; i >= 0; i--)
                {
                    // The queue yields the smallest first and fills from the last index. For
                    // values 1, 3, 2 this gives 3, 2, 1.
                    elements.remove(i);
                    elements.add(i, pQueue.remove());
                }
                num = total;
                // -1 stops nextTenElements from requesting further pages.
                nextStart = -1;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Throws NoSuchElementException at total, or when the page loaded adds nothing. A page load
     * fires when position reaches the elements held; for example, with 10 held it loads at
     * position 10.
     */
    public PageableResultType nextElement()
    {
        if (position == total)
        {
            // no more elements
            throw new NoSuchElementException();
        }

        // load next page if needed
        while (position == elements.size() && position < total)
        {
            loadNextPage();
        }
        if (position == elements.size())
        {
            // the page loaded added nothing: the filter dropped its results or its request failed
            throw new NoSuchElementException();
        }

        return (PageableResultType) elements.get(position++);
    }

    /**
     * Returns up to 10 elements as a view backed by elements. Loading further pages makes a view
     * returned earlier unusable.
     */
    public List nextTenElements()
    {
        List selected;
        if (position == total)
        {
            throw new NoSuchElementException();
        }

        // load next page if needed
        if (nextStart != -1 && (elements.size() - position < 10))
        {
            loadNextPage();
        }

        if (position + 10 <= elements.size())
        {
            selected = elements.subList(position, position + 10);
            position += 10;
        }
        else
            {
                selected = elements.subList(position, elements.size());
                position = elements.size();
            }

        return selected;
    }

    public void reset()
    {
        position = 0;
    }

    public void seek(int index)
    {
        // Bounds are checked against loaded elements, not total.
        if (index < 0 || index >= elements.size())
        {
            throw new IndexOutOfBoundsException("Cannot seek the cursor to the specified position " + index);
        }
        position = index;
    }
}

/*
 * A color ramp made of other color ramps that is also a java.util.List, with every list operation
 * forwarded to a private ArrayList. The JSON constructor keeps only entries whose type is
 * "algorithmic", and toJson writes the type followed by a "colorRamps" array holding each member's
 * own JSON.
 */
package com.esri.core.renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class MultipartColorRamp extends ColorRamp implements List {

	private final ArrayList ramps;

	public MultipartColorRamp() {
		super("multipart");
		ramps = new ArrayList();
	}

	public MultipartColorRamp(JsonNode json) {
		super(json);

		ramps = new ArrayList();
		// findValue searches this node and its descendants, so a "colorRamps" field nested deeper
		// is also found; a missing or non-array value leaves the list empty.
		JsonNode rampNodes = json.findValue("colorRamps");
		if (rampNodes == null || !rampNodes.isArray())
			return;

		for (Iterator nodeIterator = rampNodes.iterator(); nodeIterator.hasNext();) {
			JsonNode node = (JsonNode) nodeIterator.next();

			AlgorithmicColorRamp ramp = null;
			// An entry with no "type" anywhere inside throws NullPointerException; entries of
			// other types are skipped.
			String type = node.findValue("type").getValueAsText();
			if ("algorithmic".equals(type))
				ramp = new AlgorithmicColorRamp(node);
			if (ramp != null)
				this.ramps.add(ramp);
		}
	}

	public void add(int index, ColorRamp element) {
		ramps.add(index, element);
	}

	@Override
	public void add(int index, Object element) {
		// The cast throws ClassCastException for elements that are not ColorRamps.
		add(index, (ColorRamp)element);
	}

	/**
	 * Returns false and stores nothing when the argument is itself a MultipartColorRamp.
	 */
	public boolean add(ColorRamp o) {
		if (o instanceof MultipartColorRamp)
			return false;
		else
			return ramps.add(o);
	}

	@Override
	public boolean add(Object element) {
		return add((ColorRamp)element);
	}

	@Override
	public boolean addAll(int index, Collection c) {
		return ramps.addAll(index, c);
	}

	@Override
	public boolean addAll(Collection c) {
		return ramps.addAll(c);
	}

	@Override
	public void clear() {
		ramps.clear();
	}

	@Override
	public boolean contains(Object o) {
		return ramps.contains(o);
	}

	@Override
	public boolean containsAll(Collection c) {
		return ramps.containsAll(c);
	}

	@Override
	public ColorRamp get(int index) {
		return (ColorRamp) ramps.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return ramps.indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return ramps.isEmpty();
	}

	@Override
	public Iterator iterator() {
		return ramps.iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		return ramps.lastIndexOf(o);
	}

	@Override
	public ListIterator listIterator() {
		return ramps.listIterator();
	}

	@Override
	public ListIterator listIterator(int index) {
		return ramps.listIterator(index);
	}

	@Override
	public ColorRamp remove(int index) {
		return (ColorRamp) ramps.remove(index);
	}

	@Override
	public boolean remove(Object o) {
		return ramps.remove(o);
	}

	@Override
	public boolean removeAll(Collection c) {
		return ramps.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection c) {
		return ramps.retainAll(c);
	}

	public ColorRamp set(int index, ColorRamp element) {
		return (ColorRamp) ramps.set(index, element);
	}

	@Override
	public Object set(int index, Object element) {
		return set(index, (ColorRamp)element);
	}

	@Override
	public int size() {
		return ramps.size();
	}

	@Override
	public List subList(int fromIndex, int toIndex) {
		// The sublist is a view of the backing list, so changes made through it change this ramp.
		return ramps.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return ramps.toArray();
	}

	@Override
	public Object[] toArray(Object[] array) {
		return ramps.toArray(array);
	}

	@Override
	protected void toJson(JsonGenerator jgen) throws IOException {
		super.toJson(jgen);

		jgen.writeArrayFieldStart("colorRamps");
		for (Iterator rampIterator = ramps.iterator(); rampIterator.hasNext();) {
			ColorRamp ramp = (ColorRamp) rampIterator.next();
			// writeRawValue counts as an array value, so the generator inserts the commas between
			// members.
			jgen.writeRawValue(ramp.toJson());
		}

		jgen.writeEndArray();
	}

	@Override
	public String toString() {
		// Lists at most the first five ramps to keep the text short.
		return (new StringBuilder())
				.append("MultipartColorRamp [_colorRamps=")
				.append((ramps != null) ? ramps.subList(0,
						Math.min(ramps.size(), 5)) : null).append(",")
				.append(super.toString()).append("]").toString();
	}
}

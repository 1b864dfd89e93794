/*
 * A group layer that builds and keeps its own MessageProcessor, passing itself along with the
 * dictionary type, the folder (a fixed sdcard path unless given) and the points-to-map-scale
 * factor (1.0 unless given). The no-argument constructor leaves the processor null.
 */
package com.esri.core.symbol.advanced;

import com.esri.android.map.GroupLayer;

public class MessageGroupLayer extends GroupLayer {
	private static final String DEFAULT_FOLDER = "/sdcard/ArcGIS/SymbolDictionary/";

	private MessageProcessor messageProcessor;

	public MessageGroupLayer() {
	}

	public MessageGroupLayer(SymbolDictionary.DictionaryType dictionaryType) {
		this(dictionaryType, 1.0, DEFAULT_FOLDER);
	}

	public MessageGroupLayer(SymbolDictionary.DictionaryType dictionaryType, double pointsToMapScale) {
		this(dictionaryType, pointsToMapScale, DEFAULT_FOLDER);
	}

	public MessageGroupLayer(SymbolDictionary.DictionaryType dictionaryType, double pointsToMapScale, String folder) {
		// The field is still null here, so the processor's check for a layer that already has a
		// processor bound to it passes.
		messageProcessor = new MessageProcessor(dictionaryType, this,
				folder, pointsToMapScale);
	}

	public MessageGroupLayer(SymbolDictionary.DictionaryType dictionaryType, String folder) {
		messageProcessor = new MessageProcessor(dictionaryType, this,
				folder, 1.0);
	}

	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}

}

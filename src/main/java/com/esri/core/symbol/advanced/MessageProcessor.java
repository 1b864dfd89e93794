package com.esri.core.symbol.advanced;

import android.os.Environment;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.symbol.advanced.MessageProcessorInternal;
import com.esri.core.map.Graphic;

import java.io.FileNotFoundException;

/**
 * A processor for the incoming messages. The messages are used to modify
 * symbols on the map.
 * 
 */
public class MessageProcessor {

	static {
		// Loads the native runtime before any native-backed member of this class is used.
		RuntimeHelper.initialize();
	}

	private static String folderSuffix = "/ArcGIS/SymbolDictionary";

	/**
	 * This is the fallback used when external storage is not mounted.
	 */
	protected static String defaultDictionaryFolder = "/sdcard"
			+ folderSuffix;

	private String dictionaryFolder;

	private SymbolDictionary.DictionaryType dictionaryType;

	private MessageProcessorInternal internal;

	private SymbolDictionary symbolDictionary;

	static {
		// picks SD card path if possible
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			defaultDictionaryFolder = Environment.getExternalStorageDirectory()
					.getPath() + folderSuffix;
		}
	}

	/**
	 * Creates a MessageProcessor for processing dictionary based symbols
	 * 
	 * @param dictionaryType
	 *            a dictionary type to be used
	 * @param messageGroup
	 *            a {@link MessageGroupLayer} used to hold the graphic layers
	 *            from incoming messages
	 */
	public MessageProcessor(SymbolDictionary.DictionaryType dictionaryType,
			MessageGroupLayer messageGroup) {
		// The default folder is fixed when the class loads, so mounting storage afterwards does
		// not change it.
		this(dictionaryType, messageGroup, defaultDictionaryFolder);
	}

	/**
	 * Creates a MessageProcessor for processing dictionary based symbols
	 * 
	 * @param dictionaryType
	 *            a dictionary type to be used
	 * @param messageGroup
	 *            a {@link MessageGroupLayer} used to hold the graphic layers
	 *            from incoming messages
	 * @param dictionaryFolder
	 *            a folder on the device which hold the dictionary files, must
	 *            be absolute
	 */
	public MessageProcessor(SymbolDictionary.DictionaryType dictionaryType,
			MessageGroupLayer messageGroup, String dictionaryFolder) {
		this(dictionaryType, messageGroup, dictionaryFolder, 1.0);
	}

	/**
	 * Creates a MessageProcessor for processing dictionary based symbols
	 * 
	 * @param dictionaryType
	 *            a dictionary type to be used
	 * @param messageGroup
	 *            a {@link MessageGroupLayer} used to hold the graphic layers
	 *            from incoming messages
	 * @param dictionaryFolder
	 *            a folder on the device which hold the dictionary files, must
	 *            be absolute
	 * 
	 * @param pointsToMapScale
	 *            a conversion factor to pass to symbol dictionaries. It allows
	 *            symbols to be drawn at the right scale on the map.
	 */
	public MessageProcessor(SymbolDictionary.DictionaryType dictionaryType,
			MessageGroupLayer messageGroup, String dictionaryFolder,
			double pointsToMapScale) {
		// Each layer may have only one processor. The MessageGroupLayer constructors pass the
		// check because they assign their field only after this constructor returns.
		if (messageGroup == null) {
			throw new IllegalArgumentException(
					"MessageGroupLayer cannot be null");
		} else if (messageGroup.getMessageProcessor() != null) {
			throw new IllegalArgumentException(
					"MessageGroupLayer already has the MessageProccesor bound to it");
		}

		// A null dictionaryType throws here, before any field of this object is set.
		internal = new MessageProcessorInternal(dictionaryType.toString(),
				messageGroup.getID(),
				messageGroup.getAddGraphicsLayerRequestCallbackHandle(),
				dictionaryFolder, pointsToMapScale);

		// These are kept only so getSymbolDictionary can build the dictionary later.
		this.dictionaryFolder = dictionaryFolder;
		this.dictionaryType = dictionaryType;

	}

	/**
	 * Creates the message from a Graphic.
	 * 
	 * @param graphic
	 *            a graphic to be converted
	 * @return a message which represents the symbol
	 */
	public Message createMessageFrom(Graphic graphic) {
		return internal.createMessageFrom(graphic);
	}

	/**
	 * Creates a message from a string.
	 * 
	 * @param xml
	 *            a string which holds the message
	 * @return a message which wraps the string passed in
	 */
	public Message createMessageFrom(String xml) {
		return internal.createMessageFrom(xml);
	}

	/**
	 * Gets the default spatial reference to be used by this processor unless
	 * overriden by the message.
	 * 
	 * @return the default spatial reference
	 */
	public SpatialReference getDefaultMessageSpatialReference() {
		return internal.getDefaultSpatialReference();
	}

	public SymbolDictionary.DictionaryType getDictionaryType() {
		return dictionaryType;
	}

	/**
	 * Gets a graphic from the specified message id.
	 * 
	 * @param messageId
	 *            an identifier of the message which was used to create a
	 *            graphic.
	 * @return a graphic holding a symbol which was created from the specified
	 *         message id
	 */
	public Graphic getGraphic(String messageId) {
		return internal.getGraphic(messageId);
	}

	/**
	 * Gets the supported message types.
	 * 
	 * @return gets the string array of the supported message types is this
	 *         message processor
	 */
	public String[] getMessageTypesSupported() {
		return internal.getMessageTypesSupported();
	}

	/**
	 * Gets a {@link SymbolDictionary} used by this processor, created lazily
	 * from the dictionary type and folder of this processor.
	 * 
	 * @return the SymbolDictionary, or null if the dictionary file is not found
	 */
	public SymbolDictionary getSymbolDictionary() {
		// If the file is missing, the field stays null. Every later call tries again and prints
		// the error again.
		if (symbolDictionary == null) {
			try {
				symbolDictionary = new SymbolDictionary(dictionaryType,
						dictionaryFolder);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return symbolDictionary;
	}

	/**
	 * Processes the message passed in.
	 * 
	 * @param message
	 *            a message which is going to be interpreted
	 * @return the result of interpreting of a message
	 */
	public boolean processMessage(Message message) {
		return internal.processMessage(message);
	}

	/**
	 * Sets the default SpatialReference for this processor. The message can
	 * override the default spatial reference
	 * 
	 * 
	 * @param spatialReference
	 *            a new spatial reference to be used as default
	 */
	public void setDefaultMessageSpatialReference(
			SpatialReference spatialReference) {
		internal.setDefaultSpatialReference(spatialReference);
	}
}

/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.esri.core.symbol.advanced;

class Message$1 {}

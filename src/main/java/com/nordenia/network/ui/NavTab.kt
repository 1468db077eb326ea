/*
 * Enumerates the six navigation tabs; each one's ordinal follows its declaration order.
 */
package com.nordenia.network.ui

enum class NavTab { Feed, Search, Clubs, Record, Messages, Me }

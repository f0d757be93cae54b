/*
 * Marker interface with no members, so any type can implement it.
 */
package com.belrono.unifiedepossdk

interface Image

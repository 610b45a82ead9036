/*
 * Declares PsalmDao as an interface with no members.
 */
package ro.priretro.pravila.data

interface PsalmDao { }

/*
 * Lists the four states that a Block's status field can hold.
 */
package com.dallario.data

enum class BlockStatus {
    CONFIRMED,
    PENDING,
    ORPHANED,
    UNKNOWN
}

/*
 * Holds one block's record: its numeric figures such as height, difficulty, effort and reward are
 * nullable Doubles, and its status is a BlockStatus.
 */
package com.dallario.data

data class Block(
    val id: String,
    val blockHeight: Double?,
    val networkDifficulty: Double?,
    val status: BlockStatus,
    val type: String,
    val confirmationProgress: Double?,
    val effort: Double?,
    val minerEffort: Double?,
    val transactionConfirmationData: String,
    val miner: String,
    val reward: Double?,
    val source: String,
    val hash: String,
    val created: Long,
    val infoLink: String?
)

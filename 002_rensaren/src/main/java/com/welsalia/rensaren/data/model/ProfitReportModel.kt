package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * The report's profit section; no field of it is read, so its keys are ignored when decoding.
 */
@Serializable
class ProfitReportModel

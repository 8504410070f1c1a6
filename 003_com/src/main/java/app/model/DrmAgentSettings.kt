/*
 * Groups capture permission, optional watermark and callback settings, and content settings.
 */
package app.model

data class DrmAgentSettings(val captureAllowed: Boolean, val watermark: DrmAgentWatermarkSettings?, val callback: DrmAgentCallbackSettings?, val content: DrmAgentContentSettings)

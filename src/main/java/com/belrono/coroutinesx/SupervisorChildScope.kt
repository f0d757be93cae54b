package com.belrono.coroutinesx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// New scope backed by a SupervisorJob that is a child of this scope's job.
internal fun CoroutineScope.supervisorChildScope(
    context: CoroutineContext = EmptyCoroutineContext
): CoroutineScope = CoroutineScope(context + SupervisorJob(coroutineContext[Job]))

/*
 * Lists three stop reasons: limit, memoryFull and other.
 */
package com.syreria.app.photo_receiver;

enum StopReason {
    limit, memoryFull, other
}

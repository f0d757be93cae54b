/*
 * Sends receipt print requests to the all-in-one library and reports their progress through one
 * observable print state. Each instance starts that state as ConnectingToPrinter under a random
 * receiptId. Each print entry point launches a coroutine on the given scope, sends a request
 * through requestSender, and then replaces the state with a result built from the response.
 * Template and image prints first save bitmaps to files, pass those file URIs in the request, and
 * delete the files once a response arrives. These two also switch the state to Printing as soon as
 * the request is sent. Listeners are wrapped and tagged with themselves, so they can later be
 * removed by the same object.
 */
package com.belrono.unifiedepossdk.aio.internal

import android.net.Uri
import co.braveno.epos.models.common.PaymentType
import co.braveno.epos.models.request.PrintReceipt
import co.braveno.epos.models.request.PrintReceiptImage
import co.braveno.epos.models.request.PrintReceiptTemplate
import co.braveno.epos.models.response.PrintReceiptResponse
import com.belrono.unifiedepossdk.Image
import com.belrono.unifiedepossdk.PrintStateDetails
import com.belrono.unifiedepossdk.PrintingStatusSubscription
import com.belrono.unifiedepossdk.aio.AioReceiptPrintingApi
import com.belrono.unifiedepossdk.aio.TeyaAllInOneSDK
import com.belrono.unifiedepossdk.internal.AndroidBitmapImage
import com.belrono.unifiedepossdk.models.Align
import com.belrono.unifiedepossdk.models.GatewayPaymentId
import com.belrono.unifiedepossdk.models.GatewayRefundId
import com.belrono.unifiedepossdk.models.GatewayTransactionId
import com.belrono.unifiedepossdk.models.ReceiptRow
import com.belrono.unifiedepossdk.models.RowElement
import com.belrono.unifiedepossdk.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * All print calls on one instance write into the same printingState, so if several are started,
 * whichever response is handled last decides the final value.
 */
internal class AndroidAioPrintingStatusSubscription(
    private val requestSender: AioLibRequestSender,
    private val scope: CoroutineScope
) : PrintingStatusSubscription {

    /**
     * Pairs a converted element with the URI of the file saved for it. The URI is null for text
     * and QR code elements, which write no file, so callers collect only non-null URIs for
     * deletion.
     */
    private data class EposElementResult(
        val element: co.braveno.epos.models.request.RowElement,
        val tempFileUri: Uri?
    )

    /**
     * Used as the request id for template and image prints and as receiptId of the initial state.
     * printTransaction builds its own id with getRequestId instead.
     */
    private val receiptId = UUID.randomUUID().toString()

    /**
     * The initial state has no failure and no error message. The predicate passed alongside it
     * reads status.isFinal of each state.
     */
    private val printingState = StateFlowSubscription(
        PrintStateDetails(
            receiptId,
            PrintStateDetails.PrintStatus.ConnectingToPrinter,
            null,
            null
        ),
        { it.status.isFinal },
        scope,
        AioDispatchers.aioDispatchers,
        TeyaAllInOneSDK.logger,
        "PrintingStatusSubscription"
    )

    override fun subscribe(listener: PrintingStatusSubscription.Listener): PrintingStatusSubscription {
        // The wrapper carries the listener as its tag, which is what lets unsubscribe find it
        // again with unsubscribeWithTag.
        printingState.subscribeToChanges(object : StateFlowSubscription.ChangeListener<PrintStateDetails> {
            override val tag: PrintingStatusSubscription.Listener? = listener

            override fun onChange(value: PrintStateDetails) {
                listener.onPrintingStateChanged(value)
            }
        })
        // Returns the same subscription so calls can be chained.
        return this
    }

    override fun unsubscribe(listener: PrintingStatusSubscription.Listener) {
        printingState.unsubscribeWithTag(listener)
    }

    override fun unsubscribeAll() {
        printingState.unsubscribeAll()
    }

    fun printTransaction(
        transactionId: GatewayTransactionId,
        receiptType: AioReceiptPrintingApi.ReceiptType
    ) {
        // No onSentSuccessfully is passed here, so the state goes from ConnectingToPrinter straight to the
        // result without passing through Printing.
        scope.launch {
            // The request id comes from getRequestId rather than receiptId, so each call sends a
            // fresh, time-stamped id.
            val responseModel = requestSender.request(
                PrintReceipt(
                    getRequestId(transactionId),
                    when (transactionId) {
                        is GatewayPaymentId -> PaymentType.SALE
                        is GatewayRefundId -> PaymentType.REFUND
                    },
                    transactionId.id,
                    when (receiptType) {
                        // Each SDK receipt type maps to exactly one library type. The when is
                        // exhaustive, so adding a ReceiptType forces a new branch here.
                        AioReceiptPrintingApi.ReceiptType.Merchant -> PrintReceipt.ReceiptType.MERCHANT
                        AioReceiptPrintingApi.ReceiptType.Customer -> PrintReceipt.ReceiptType.CUSTOMER
                    }
                )
            )

            // Any response that is not a PrintReceiptResponse keeps the current receiptId and is
            // marked Failed with Other.
            if (responseModel is PrintReceiptResponse) {
                // Replaces the whole state, and receiptId becomes the response's requestId.
                printingState.update { responseModel.toPrintResult() }
            } else {
                printingState.update {
                    it.copy(
                        status = PrintStateDetails.PrintStatus.Failed,
                        printFailure = PrintStateDetails.PrintFailure.Other
                    )
                }
            }
        }
    }

    /**
     * The rows are converted inside the coroutine, so bitmaps for image elements are saved there,
     * not on the caller's thread.
     */
    fun print(handlerAppPackageName: String, template: Template) {
        // The URIs are kept as strings and parsed back to Uri when the files are deleted.
        val tempUris = mutableListOf<String>()
        scope.launch {
            val responseModel = requestSender.request(
                PrintReceiptTemplate(
                    requestId = receiptId,
                    rows = template.rows.map {
                        // Item and Items can hold images and record temp files. Divider and Spacer
                        // map to singletons. Table header cells and body cells use the no-argument
                        // toEposElement, which exists only for RowElement.Text, so tables hold
                        // only text and never create files.
                        when (it) {
                            is ReceiptRow.Item -> co.braveno.epos.models.request.ReceiptRow.Item(
                                item = it.item.toEposElement(handlerAppPackageName).let { result ->
                                    result.tempFileUri?.let { uri ->
                                        tempUris.add(uri.toString())
                                    }
                                    result.element
                                }
                            )
                            is ReceiptRow.Items -> co.braveno.epos.models.request.ReceiptRow.Items(
                                items = it.items.map { rowElement ->
                                    rowElement.toEposElement(handlerAppPackageName).let { result ->
                                        result.tempFileUri?.let { uri ->
                                            tempUris.add(uri.toString())
                                        }
                                        result.element
                                    }
                                }
                            )
                            is ReceiptRow.Divider -> co.braveno.epos.models.request.ReceiptRow.Divider
                            is ReceiptRow.Spacer -> co.braveno.epos.models.request.ReceiptRow.Spacer
                            is ReceiptRow.Table -> co.braveno.epos.models.request.ReceiptRow.Table(
                                headerCells = it.headerCells.map { headerCell ->
                                    co.braveno.epos.models.request.TableHeaderCell(
                                        element = headerCell.element.toEposElement(),
                                        weight = headerCell.weight
                                    )
                                },
                                rows = it.rows.map { row ->
                                    co.braveno.epos.models.request.TableRow(row.cells.map { cell ->
                                        cell.toEposElement()
                                    })
                                }
                            )
                        }
                    }
                ),
                onSentSuccessfully = {
                    printingState.update {
                        // This keeps the receiptId and fields already in the state and changes
                        // only the status. It runs once the library reports the request as sent.
                        it.copy( status = PrintStateDetails.PrintStatus.Printing )
                    }
                }
            )

            // The result is computed before cleanup but published only after the files are
            // deleted. Listeners therefore see the final state only once no temp file remains.
            val printResult =
                if (responseModel is PrintReceiptResponse) {
                    responseModel.toCustomPrintResult()
                } else {
                    // Any response that is not a PrintReceiptResponse counts as Failed with Other.
                    // This copy keeps the current receiptId.
                    printingState.value.copy(
                        status = PrintStateDetails.PrintStatus.Failed,
                        printFailure = PrintStateDetails.PrintFailure.Other
                    )
                }

            // Temporary image files are only needed until the printer has answered
            tempUris.forEach {
                // Every URI gathered while converting Item and Items rows is deleted here, using
                // the handler app's package name.
                Uri.parse(it).deleteFile(handlerAppPackageName)
            }

            printingState.update { printResult }
        }
    }

    fun print(handlerAppPackageName: String, image: Image) {
        // The cast accepts only AndroidBitmapImage; any other Image throws ClassCastException
        // here, on the caller's thread, before anything is launched. The bitmap is saved
        // synchronously, and the resulting URI is turned into a string.
        val uri = "${(image as AndroidBitmapImage).bitmap.save(handlerAppPackageName)}"

        scope.launch {
            val responseModel = requestSender.request(
                PrintReceiptImage(
                    requestId = receiptId,
                    imagePath = uri
                ),
                onSentSuccessfully = {
                    printingState.update {
                        it.copy( status = PrintStateDetails.PrintStatus.Printing )
                    }
                }
            )

            val printResult = if (responseModel is PrintReceiptResponse) {
                responseModel.toCustomPrintResult()
            } else {
                printingState.value.copy(
                    status = PrintStateDetails.PrintStatus.Failed,
                    printFailure = PrintStateDetails.PrintFailure.Other
                )
            }

            // The single saved image file is removed after the response arrives and before the
            // result is published.
            Uri.parse(uri).deleteFile(handlerAppPackageName)
            printingState.update { printResult }
        }
    }

    /**
     * Converts a text element field by field. Alignment maps one-to-one: Left to LEFT, Center to
     * CENTER, Right to RIGHT.
     */
    private fun RowElement.Text.toEposElement() =
        co.braveno.epos.models.request.RowElement.Text(
            text = text,
            bold = bold,
            align = when (align) {
                Align.Left -> co.braveno.epos.models.request.Align.LEFT
                Align.Center -> co.braveno.epos.models.request.Align.CENTER
                Align.Right -> co.braveno.epos.models.request.Align.RIGHT
            }
        )

    /**
     * Of the three element kinds, only Image writes a file. Its URI goes into the request as a
     * string and is also returned as a Uri so the caller can delete the file later.
     */
    private fun RowElement.toEposElement(handlerAppPackageName: String) =
        when (this) {
            is RowElement.Text -> EposElementResult(toEposElement(), null)
            is RowElement.Image -> {
                val uri = (imageToPrint as AndroidBitmapImage).bitmap.save(
                    handlerAppPackageName
                )

                EposElementResult(
                    co.braveno.epos.models.request.RowElement.Image(
                        "$uri",
                        when (align) {
                            Align.Left -> co.braveno.epos.models.request.Align.LEFT
                            Align.Center -> co.braveno.epos.models.request.Align.CENTER
                            Align.Right -> co.braveno.epos.models.request.Align.RIGHT
                        }
                    ),
                    uri
                )
            }
            is RowElement.QrCode -> EposElementResult(
                co.braveno.epos.models.request.RowElement.QrCode(
                    url = url,
                    align = when (align) {
                        Align.Left -> co.braveno.epos.models.request.Align.LEFT
                        Align.Center -> co.braveno.epos.models.request.Align.CENTER
                        Align.Right -> co.braveno.epos.models.request.Align.RIGHT
                    }
                ),
                null
            )
        }

    /**
     * For example, a Failure with reason OUT_OF_PAPER gives status Failed, printFailure OutOfPaper
     * and errorMessage "OutOfPaper". A Success gives Printed with a null failure and a null
     * message. For template and image prints, receiptId is taken from the response's requestId,
     * which echoes the receiptId that was sent.
     */
    private fun PrintReceiptResponse.toCustomPrintResult(): PrintStateDetails {
        val status = when (this) {
            is PrintReceiptResponse.Success -> PrintStateDetails.PrintStatus.Printed
            is PrintReceiptResponse.Failure -> PrintStateDetails.PrintStatus.Failed
        }
        // The else branch covers Success, which leaves printFailure null.
        val failure = when (this) {
            is PrintReceiptResponse.Failure -> when (reason) {
                PrintReceiptResponse.Failure.Reason.SERVER_CONNECTION_ERROR -> PrintStateDetails.PrintFailure.NetworkError
                PrintReceiptResponse.Failure.Reason.OUT_OF_PAPER -> PrintStateDetails.PrintFailure.OutOfPaper
                PrintReceiptResponse.Failure.Reason.BUSY -> PrintStateDetails.PrintFailure.Busy
                PrintReceiptResponse.Failure.Reason.OVERHEAT -> PrintStateDetails.PrintFailure.Overheated
                PrintReceiptResponse.Failure.Reason.COVER_OPEN -> PrintStateDetails.PrintFailure.CoverOpen
                PrintReceiptResponse.Failure.Reason.UNKNOWN -> PrintStateDetails.PrintFailure.Other
            }
            else -> null
        }
        return PrintStateDetails(
            receiptId = requestId,
            status = status,
            printFailure = failure,
            errorMessage = failure?.name
        )
    }

    private fun getRequestId(transactionId: GatewayTransactionId) =
        transactionId.id + "@@type:${
            when (transactionId) {
                is GatewayPaymentId -> PaymentType.SALE
                is GatewayRefundId -> PaymentType.REFUND
            }.name
        }@@at-${System.currentTimeMillis()}"
}

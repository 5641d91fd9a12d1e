/*
 * Lays out a payment receipt for one you_gave or you_got ledger entry as pages of positioned text,
 * box and image marks, using a caller-supplied text-measure function for wrapping. The local
 * helpers in pages share a mutable current page and a y cursor. Each helper advances y and opens a
 * continuation page when content would pass the bottom limit. Content runs top to bottom: shop
 * header, title and reference, counterparty, amount, detail rows, disclaimers, then an optional
 * photo page. Footers are added last, because they need the final page count.
 */
package com.welsalia.rensaren.presentation.util

import kotlin.math.abs
import java.util.Locale

/**
 * measure returns the rendered width of a string at a given font size and bold flag, in the same
 * units as the layout coordinates.
 */
internal class PaymentReceiptLayout(private val measure: (String, Float, Boolean) -> Float) {
    fun pages(payload: PaymentReceiptPayload): List<BillPage> {
        require(payload.entry.type in listOf("you_gave", "you_got")) { "Only You Gave / You Got entries can be exported here." }
        require(payload.photos.size <= 2) { "A receipt supports up to two photos." }
        // y grows downward from a top margin of 28; the initial marks list is not yet in pages.
        val pages = mutableListOf<MutableList<BillMark>>(); var marks = mutableListOf<BillMark>(); var y = 28f
        val left = 28f; val width = 539f; val bottom = 778f
        // Continuation pages repeat the title and reference, so content on them starts at y 70
        // rather than 28.
        fun page(continuation:Boolean){ marks=mutableListOf(); pages.add(marks); y=28f; if(continuation){ marks.add(BillMark.Text("${payload.title} - continued",left,y,12f,true)); marks.add(BillMark.Text("Reference: ${payload.entry.id}",left,y+20f,8f)); y+=42f} }
        // For example, with y at 770, a 10pt line needs 15, giving 785, which exceeds 778 and
        // starts a continuation page.
        fun ensure(height:Float){ if(y+height>bottom) page(true) }
        // Each wrapped line advances y by size plus 5, so 10pt lines are spaced 15 apart.
        fun write(value:String,size:Float=10f,bold:Boolean=false){ wrap(value,width,size,bold).forEach{ ensure(size+5f); marks.add(BillMark.Text(it,left,y,size,bold)); y+=size+5f } }
        // Label/value row; long values are split into chunks that fit the remaining page height
        fun row(label:String,value:String?){ val text=value?.takeIf{it.isNotBlank()} ?: "Not recorded"; val labelWidth=140f; val lines=wrap(text,width-labelWidth-18f,10f,false); var index=0; while(index<lines.size){ ensure(40f); val perPage=((bottom-y-16f)/15f).toInt().coerceAtLeast(1); val chunk=lines.drop(index).take(minOf(lines.size-index,perPage)); val height=16f+chunk.size*15f; marks.add(BillMark.Box(left,y,labelWidth,height,true)); marks.add(BillMark.Box(left+labelWidth,y,width-labelWidth,height)); marks.add(BillMark.Text(if(index==0)label else "$label (cont.)",left+8f,y+8f,9f,true)); chunk.forEachIndexed{ offset,line -> marks.add(BillMark.Text(line,left+labelWidth+8f,y+8f+offset*15f,10f)) }; y+=height; index+=chunk.size } }
        // page(false) must run before any write, because otherwise marks would go to a list that
        // pages never holds.
        page(false)
        write(payload.shopName,17f,true); payload.shopAddress?.takeIf{it.isNotBlank()}?.let{write(it,9f)}
        val contact=payload.ownerPhone?.takeIf{it.isNotBlank()}?.let{"Contact: $it"}; val gst=payload.shopGstNumber?.takeIf{it.isNotBlank()}?.let{"GSTIN: $it"}
        listOfNotNull(contact,gst).takeIf{it.isNotEmpty()}?.let{write(it.joinToString(" | "),9f)}
        // Locale.ROOT keeps the uppercased title independent of the device locale.
        y+=14f; write(payload.title.uppercase(Locale.ROOT),13f,true); write("Reference: ${payload.entry.id}",8f); write("Date: ${payload.entry.createdAt?.let(::formatDate) ?: "Not recorded"} (IST)",9f)
        y+=12f; write(if(payload.entry.type=="you_got")"RECEIVED FROM" else "PAID TO",9f,true); write(payload.customer.name,18f,true)
        payload.customer.mobileNo?.takeIf{it.isNotBlank()}?.let{write("Mobile: $it",9f)}; payload.customer.address?.takeIf{it.isNotBlank()}?.let{write(it,9f)}
        y+=10f; ensure(45f); write("Amount: ${formatCurrency(payload.entry.amount)}",22f,true); y+=12f
        // The sign is added by hand around the absolute value, so -250 becomes "-" followed by the
        // formatted 250. A null running balance shows as "Not recorded" through row.
        row("Transaction", statementType(payload.entry.type)); payload.entry.paymentMode?.takeIf{it.isNotBlank()}?.let{row("Payment mode",it)}; payload.entry.status?.takeIf{it.isNotBlank()}?.let{row("Status",it)}; row("Money in / out","In ${formatCurrency(payload.entry.cashIn)} / Out ${formatCurrency(payload.entry.cashOut)}"); val change=payload.entry.balanceDelta; row("Balance change",(if(change>0)"+" else if(change<0)"-" else "")+formatCurrency(abs(change))); row("Balance after entry",payload.entry.runningBalance?.let(::statementBalance)); payload.entry.bill?.billNumber?.let{row("Related bill",it)}; row("Notes",payload.entry.note?.takeIf{it.isNotBlank()}?:"No notes"); payload.entry.warning?.let{row("Please review",it)}
        // Photos on the entry but absent from the payload are reported as excluded instead of
        // missing.
        row("Attached photos", when { payload.photos.isNotEmpty()->"${payload.photos.size} photo(s) on the following page."; payload.entry.photos.isNotEmpty()->"Photos excluded from this PDF."; else->"No attached photos" })
        y+=12f; write("Balance is shown after this transaction, not the current account balance.",8f); write("Computer-generated payment record. Not a tax invoice.",8f)
        // The remaining page height is split evenly between the one or two photos. Each slot
        // reserves 18 for its label, a box 30 shorter, and an image inset 8 inside it.
        if(payload.photos.isNotEmpty()){ page(true); write("Attached photos",14f,true); write("Original transaction reference: ${payload.entry.id}",8f); y+=10f; val height=(bottom-y)/payload.photos.size; payload.photos.indices.forEach{index -> marks.add(BillMark.Text("Photo ${index+1}",left,y,10f,true)); marks.add(BillMark.Box(left,y+18f,width,height-30f)); marks.add(BillMark.Image(left+8f,y+26f,width-16f,height-46f,index)); y+=height } }
        // Footers sit at y 797 and 805, below the 778 content limit, so they never overlap page
        // content.
        return pages.mapIndexed{index,content->
            content.add(BillMark.Box(left,797f,width,.5f)); content.add(BillMark.Text("RensaRen | ${payload.title}",left,805f,8f)); content.add(BillMark.Text("Page ${index+1} of ${pages.size}",490f,805f,8f)); BillPage(content)
        }
    }
    // Word-wraps to the given width; words wider than a line are broken by character, keeping surrogate pairs together
    private fun wrap(value:String,width:Float,size:Float,bold:Boolean):List<String>{ val lines=mutableListOf<String>(); for(paragraph in value.replace('\r',' ').split('\n')){ var line=""; for(word in paragraph.split(Regex("\\s+")).filter{it.isNotEmpty()}){ val next=if(line.isEmpty()) word else "$line $word"; if(measure(next,size,bold)<=width) line=next else { if(line.isNotEmpty()) lines.add(line); var rest=word; while(rest.isNotEmpty() && measure(rest,size,bold)>width){ var end=1; while(end<rest.length && measure(rest.take(end+1),size,bold)<=width) end++; if(end<rest.length && rest[end-1].isHighSurrogate()) end++; lines.add(rest.take(end)); rest=rest.drop(end) }; line=rest } }; if(line.isNotEmpty()) lines.add(line) }; return lines.ifEmpty{listOf("-")} }
}

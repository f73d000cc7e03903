/*
 * Defines a retry limit of three, visible only within this file.
 */
/*
 * Runs the cloud store screen: it loads catalogue items and orders from CloudQueueClient on
 * background threads, then filters them into four sections (shelf, purchased, cart, checkout) that
 * StoreAdapter renders. The cart is a set of track ids kept in the "velritra" preferences and
 * pruned to the tracks the catalogue still lists. Checkout shows the payment_qr image and creates
 * one server order for the unpaid items. While an order is pending in the checkout section, the
 * screen reloads the store every five seconds and queues newly downloadable items. Downloads run
 * one at a time from a queue: soundfonts are fetched in parallel 8 MiB ranged parts that can
 * resume, and tracks are fetched as one stream.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong


private const val DOWNLOAD_RETRIES = 3

/**
 * The activity's fields are read and written on the main thread; background threads hand their
 * results back through runOnUiThread.
 */
class CloudStoreActivity : LocalizedActivity() {
    private enum class StoreSection { SHELF, PURCHASED, CART, CHECKOUT }
    private enum class StoreCategory { ALL, SOUNDFONT, TRACKS }

    /**
     * Created in onCreate before any load, so every network call below can assume it exists.
     */
    lateinit var client: CloudQueueClient
    private lateinit var status: TextView
    private lateinit var search: EditText
    private lateinit var list: ListView
    private lateinit var summary: View
    private lateinit var summaryText: TextView
    private lateinit var hero: View
    private lateinit var categories: View
    private lateinit var checkoutAction: Button
    private lateinit var adapter: StoreAdapter
    /**
     * Full catalogue from the last successful load; visibleItems is the filtered subset the
     * adapter shows, rebuilt by renderSection.
     */
    private val items = ArrayList<CloudStoreItem>()
    private val visibleItems = ArrayList<CloudStoreItem>()
    private val sectionButtons = LinkedHashMap<StoreSection, Button>()
    private val categoryButtons = LinkedHashMap<StoreCategory, Button>()
    /**
     * Insertion-ordered track ids in the cart, persisted by saveCart under the cart key of the
     * "velritra" preferences; an id may outlive its catalogue entry until the next load prunes it.
     */
    val cartIds = linkedSetOf<String>()
    /**
     * Latest order per track id; one order covering several tracks is stored under each of its
     * track ids.
     */
    val ordersByTrack = hashMapOf<String, CloudStoreOrder>()
    /**
     * Items waiting to download; startNextDownload takes from the front, and queueDownload skips a
     * track id that is already waiting.
     */
    private val downloadQueue = ArrayDeque<CloudStoreItem>()
    /**
     * True while a download thread runs; keeps downloads strictly one at a time and is cleared on
     * the worker thread when the download ends.
     */
    @Volatile private var downloadActive = false
    /**
     * Stops overlapping store loads; a refresh tap or poll during a load is ignored rather than
     * queued.
     */
    @Volatile private var storeLoadActive = false
    /**
     * The delayed reload currently posted on the list view, kept so it can be removed before a new
     * one is posted or when the screen pauses.
     */
    private var orderPoll: Runnable? = null
    private var section = StoreSection.SHELF
    private var category = StoreCategory.ALL
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_store)
        BottomNavigationBinder.bind(this, BottomNavigationBinder.Tab.CLOUD)
        client = CloudQueueClient(this)
        status = findViewById(R.id.store_status)
        search = findViewById(R.id.store_search)
        list = findViewById(R.id.store_list)
        summary = findViewById(R.id.store_summary)
        summaryText = findViewById(R.id.store_summary_text)
        hero = findViewById(R.id.store_hero)
        categories = findViewById(R.id.store_categories)
        checkoutAction = findViewById(R.id.store_checkout_action)
        sectionButtons[StoreSection.SHELF] = findViewById(R.id.store_section_shelf)
        sectionButtons[StoreSection.PURCHASED] = findViewById(R.id.store_section_purchased)
        sectionButtons[StoreSection.CART] = findViewById(R.id.store_section_cart)
        sectionButtons[StoreSection.CHECKOUT] = findViewById(R.id.store_section_checkout)
        categoryButtons[StoreCategory.ALL] = findViewById(R.id.store_category_all)
        categoryButtons[StoreCategory.SOUNDFONT] = findViewById(R.id.store_category_soundfont)
        categoryButtons[StoreCategory.TRACKS] = findViewById(R.id.store_category_tracks)
        // Category chips only change the filter; renderSection applies it on the shelf alone.
        categoryButtons.forEach { (value, button) -> button.setOnClickListener { category = value; renderSection() } }
        sectionButtons.forEach { (value, button) ->
            button.setOnClickListener {
                section = value
                renderSection()
                // Switching sections re-evaluates polling, so leaving checkout cancels the pending
                // reload and entering it starts one if an order is pending.
                scheduleOrderPolling()
            }
        }
        // One button serves two steps: from the cart it only moves to the checkout view, and from
        // checkout it starts payment.
        checkoutAction.setOnClickListener {
            if (section == StoreSection.CART) {
                section = StoreSection.CHECKOUT
                renderSection()
            } else {
                checkoutCart()
            }
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each keystroke refilters; a null Editable becomes an empty query, which matches
            // everything.
            override fun afterTextChanged(s: Editable?) { query = s?.toString().orEmpty(); renderSection() }
        })
        // Restores the saved cart before the first render so the cart count is right even while
        // the catalogue is still loading.
        cartIds += getSharedPreferences("velritra", MODE_PRIVATE)
            .getStringSet("商店购物车", emptySet()).orEmpty()
        adapter = StoreAdapter()
        list.adapter = adapter
        // The index check guards against a tap landing after visibleItems has been rebuilt
        // shorter.
        list.setOnItemClickListener { _, _, position, _ ->
            if (position in visibleItems.indices) openItem(visibleItems[position])
        }
        findViewById<Button>(R.id.store_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.store_refresh).setOnClickListener { loadStore() }
        renderGuestBanner()
        renderSection()
        // Renders first with an empty catalogue, so the initial status shows the empty message
        // until the load completes.
        loadStore()
    }

    /**
     * Shows the registration banner only for guest accounts; tapping it opens registration through
     * AccountRegistrationGate.
     */
    private fun renderGuestBanner() {
        val banner = findViewById<TextView>(R.id.store_guest_banner)
        if (!AccountRegistrationGate.isGuest(this)) {
            banner.visibility = View.GONE
            return
        }
        banner.visibility = View.VISIBLE
        banner.setOnClickListener { AccountRegistrationGate.openRegistration(this) }
    }

    /**
     * Fetches catalogue and orders on a worker thread and applies them on the main thread. With
     * autoDownloadGranted, cart items that are owned and whose order allows download are queued
     * right away; the checkout poll uses this path.
     */
    private fun loadStore(showLoading: Boolean = true, autoDownloadGranted: Boolean = false) {
        if (storeLoadActive) return
        storeLoadActive = true
        if (showLoading) status.text = getString(R.string.store_loading)
        kotlin.concurrent.thread(name = "VelriTra-Store") {
            // An order-list failure is swallowed as an empty list so the catalogue still shows;
            // only a catalogue failure takes the failure branch.
            val result = runCatching { client.loadStore() to (runCatching { client.loadStoreOrders() }.getOrDefault(emptyList())) }
            runOnUiThread {
                // Cleared on the main thread before the result is applied, so a reload started
                // from the handlers below is not blocked.
                storeLoadActive = false
                result.onSuccess { (loaded, orders) ->
                    items.clear()
                    items.addAll(loaded)
                    ordersByTrack.clear()
                    // latestByTrack reduces the order list to one order per track, judged against
                    // the current time.
                    ordersByTrack.putAll(CloudStoreOrderPolicy.latestByTrack(orders, System.currentTimeMillis()))
                    // Drops cart ids whose tracks no longer appear in the catalogue, then saves
                    // the pruned cart.
                    cartIds.retainAll(loaded.mapTo(hashSetOf()) { it.trackId })
                    saveCart()
                    renderSection()
                    if (autoDownloadGranted) {
                        val ready = items.filter { it.trackId in cartIds && it.owned && ordersByTrack[it.trackId]?.status?.canDownload == true }
                        if (ready.isNotEmpty()) {
                            status.text = "Order authorized, starting download…"
                            ready.forEach(::queueDownload)
                        }
                    }
                    // Both outcomes reschedule polling, so a failed poll still retries after five
                    // seconds while an order stays pending.
                    scheduleOrderPolling()
                }
                result.onFailure {
                    status.text = getString(R.string.store_load_failed, it.message.orEmpty())
                    scheduleOrderPolling()
                }
            }
        }
    }

    /**
     * Keeps at most one pending reload. It posts one only in the checkout section with a PENDING
     * order. The reload calls loadStore, which calls this again when it finishes, giving a
     * five-second loop that stops once no order is pending or the user leaves checkout.
     */
    private fun scheduleOrderPolling() {
        orderPoll?.let(list::removeCallbacks)
        orderPoll = null
        if (section != StoreSection.CHECKOUT) return
        if (ordersByTrack.values.none { it.status == CloudOrderStatus.PENDING }) return
        val job = Runnable {
            // Checks the section again at run time because the user may have switched sections
            // during the five-second delay.
            if (section == StoreSection.CHECKOUT) loadStore(showLoading = false, autoDownloadGranted = true)
        }
        orderPoll = job
        list.postDelayed(job, 5_000)
    }

    /**
     * Rebuilds visibleItems from items, cartIds, section, category and query, then refreshes the
     * views and the status line. Every state change above ends by calling this.
     */
    fun renderSection() {
        visibleItems.clear()
        val source = when (section) {
            StoreSection.SHELF -> items
            StoreSection.PURCHASED -> items.filter { it.owned }
            StoreSection.CART, StoreSection.CHECKOUT -> items.filter { it.trackId in cartIds }
        }
        val needle = query.trim()
        // The category filter applies only on the shelf: names ending in ".sf2" (case-insensitive)
        // count as soundfonts and all others as tracks. The trimmed query matches title or
        // description case-insensitively, and a blank query keeps every item.
        visibleItems.addAll(source.filter { item ->
            (section != StoreSection.SHELF || category == StoreCategory.ALL ||
                (category == StoreCategory.SOUNDFONT && item.fileName.endsWith(".sf2", true)) ||
                (category == StoreCategory.TRACKS && !item.fileName.endsWith(".sf2", true))) &&
                (needle.isEmpty() ||
                item.title.contains(needle, true) ||
                item.description.contains(needle, true))
        })
        search.visibility = if (section == StoreSection.SHELF) View.VISIBLE else View.GONE
        hero.visibility = if (section == StoreSection.SHELF) View.VISIBLE else View.GONE
        categories.visibility = if (section == StoreSection.SHELF) View.VISIBLE else View.GONE
        categoryButtons.forEach { (value, button) ->
            val active = value == category
            button.setBackgroundResource(if (active) R.drawable.bg_store_chip_active else R.drawable.bg_store_chip_inactive)
            button.setTextColor(getColor(if (active) R.color.modern_text else R.color.modern_text_secondary))
        }
        // Notifies the adapter once visibleItems is complete, because getView reads it directly.
        adapter.notifyDataSetChanged()
        sectionButtons.forEach { (value, button) ->
            val active = value == section
            button.setBackgroundResource(if (active) R.drawable.bg_side_tab_active else R.drawable.bg_side_tab_inactive)
            button.setTextColor(getColor(if (active) R.color.modern_text else R.color.modern_text_secondary))
        }
        sectionButtons[StoreSection.CART]?.text =
            "${getString(R.string.store_section_cart)} (${cartIds.size})"
        summary.visibility = if (section == StoreSection.CART || section == StoreSection.CHECKOUT) View.VISIBLE else View.GONE
        // Only unowned, priced items count toward the total. For example, unowned items at 1999
        // and 500 cents plus an owned one at 3000 give 2499, shown as "Total ¥24.99".
        val totalCents = visibleItems.filter { !it.owned && it.priceCents > 0 }.sumOf { it.priceCents }
        summaryText.text = "Total ${formatPrice(totalCents)}"
        checkoutAction.text = if (section == StoreSection.CART) "Go to checkout" else "Create sales order"
        // Empty-section messages take precedence; checkout then adds the amount due and how many
        // visible items have a PENDING order.
        status.text = when {
            visibleItems.isEmpty() && section == StoreSection.PURCHASED -> "No purchased items yet"
            visibleItems.isEmpty() && section == StoreSection.CART -> "Cart is empty"
            visibleItems.isEmpty() && section == StoreSection.CHECKOUT -> "Cart is empty; cannot check out"
            visibleItems.isEmpty() -> getString(R.string.store_empty)
            section == StoreSection.CHECKOUT -> {
                val due = visibleItems.filter { !it.owned && it.priceCents > 0 }.sumOf { it.priceCents }
                val pending = visibleItems.count { ordersByTrack[it.trackId]?.status == CloudOrderStatus.PENDING }
                "${visibleItems.size} item(s) to check out · Total ${formatPrice(due)}" +
                    if (pending > 0) " · $pending pending authorization" else ""
            }
            else -> getString(R.string.store_count, visibleItems.size)
        }
    }

    /**
     * Acts on a tapped row according to the section. Outside the cart, a guest is sent to the
     * upgrade prompt first, so guests can still remove cart items but cannot buy or download.
     */
    private fun openItem(item: CloudStoreItem) {
        if (section != StoreSection.CART && AccountRegistrationGate.promptUpgrade(this)) return
        when (section) {
            // Owned items, and free items that are available, download straight away; everything
            // else goes to the cart, where unavailable items are rejected.
            StoreSection.SHELF -> if (item.owned || (item.priceCents == 0 && item.available)) {
                queueDownload(item)
            } else {
                addToCart(item)
            }
            StoreSection.PURCHASED -> if (item.owned) queueDownload(item)
            StoreSection.CART -> removeFromCart(item)
            StoreSection.CHECKOUT -> {
                val order = ordersByTrack[item.trackId]
                // Owned or free items download; an unpaid item shows its order status, and an
                // unpaid item without an order does nothing.
                if (item.owned || item.priceCents == 0) queueDownload(item)
                else if (order != null) Toast.makeText(this, "Order ${order.orderId}: ${orderStatusText(order)}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Unavailable items are refused with a toast; adding a track id that is already in the set
     * leaves the cart unchanged but still shows the toast.
     */
    private fun addToCart(item: CloudStoreItem) {
        if (!item.available) {
            Toast.makeText(this, "This item is being prepared and cannot be purchased yet", Toast.LENGTH_SHORT).show()
            return
        }
        cartIds += item.trackId
        saveCart()
        Toast.makeText(this, "Added to cart: ${item.title}", Toast.LENGTH_SHORT).show()
        renderSection()
    }

    /**
     * Asks for confirmation, then removes the item from the cart. If the item's order is PENDING,
     * the order is first cancelled on the server, and the cart entry goes only when the cancel
     * succeeds.
     */
    private fun removeFromCart(item: CloudStoreItem) {
        AlertDialog.Builder(this)
            .setTitle(item.title)
            .setMessage("Remove this item from the cart?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Remove") { _, _ ->
                val pending = ordersByTrack[item.trackId]?.takeIf { it.status == CloudOrderStatus.PENDING }
                if (pending == null) {
                    cartIds -= item.trackId
                    saveCart()
                    renderSection()
                } else kotlin.concurrent.thread(name = "VelriTra-Store-Cancel") {
                    val result = runCatching { client.cancelStoreOrder(pending) }
                    runOnUiThread {
                        result.onSuccess {
                            // Stores the order returned by the cancel call so the rows show its
                            // new status.
                            ordersByTrack[item.trackId] = it
                            cartIds -= item.trackId
                            saveCart()
                            renderSection()
                        }.onFailure {
                            Toast.makeText(this, it.message.orEmpty(), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .show()
    }

    /**
     * Checks the whole cart before any payment: it must be non-empty and every item available. If
     * anything is due, the payment dialog is shown and orders are created only for the unowned,
     * priced items. Otherwise every cart item is queued for download at once.
     */
    private fun checkoutCart() {
        if (AccountRegistrationGate.promptUpgrade(this)) return
        val selected = items.filter { it.trackId in cartIds }
        if (selected.isEmpty()) {
            Toast.makeText(this, "Cart is empty", Toast.LENGTH_SHORT).show()
            return
        }
        if (selected.any { !it.available }) {
            Toast.makeText(this, "The cart contains items still being prepared and cannot be checked out", Toast.LENGTH_SHORT).show()
            return
        }
        val due = selected.filter { !it.owned && it.priceCents > 0 }
        if (due.isNotEmpty()) {
            val total = due.sumOf { it.priceCents }
            val panel = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 16, 32, 8)
            }
            val qr = ImageView(this).apply {
                setImageResource(R.drawable.payment_qr)
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Fixes the image width at 280 dp, converted with the screen density; the height
                // follows the image's aspect ratio.
                layoutParams = LinearLayout.LayoutParams((280 * resources.displayMetrics.density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            }
            panel.addView(qr)
            panel.addView(TextView(this).apply {
                text = "Amount due: ${formatPrice(total)}\nKeep the order number after payment and wait for the backend to confirm receipt."
                textSize = 15f
                setTextColor(getColor(R.color.modern_text_secondary))
                gravity = Gravity.CENTER
                setPadding(0, 12, 0, 0)
            })
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.store_section_checkout))
                .setView(panel)
                .setNegativeButton("Close", null)
                .setPositiveButton("I have completed payment") { _, _ -> createPendingOrders(due) }
                .show()
            return
        }
        selected.forEach(::queueDownload)
    }

    /**
     * Sends one order for the given items on a worker thread. The checkout button stays disabled
     * until the reply arrives, so a second tap cannot create a duplicate order.
     */
    private fun createPendingOrders(cartItems: List<CloudStoreItem>) {
        status.text = "Creating pending-authorization order…"
        checkoutAction.isEnabled = false
        kotlin.concurrent.thread(name = "VelriTra-Store-Order") {
            val result = runCatching { client.createStoreOrder(cartItems) }
            runOnUiThread {
                checkoutAction.isEnabled = true
                result.onSuccess { order ->
                    order.trackIds.forEach { ordersByTrack[it] = order }
                    renderSection()
                    status.text = when (order.status) {
                        CloudOrderStatus.SHIPPED -> "Sales order ${order.orderId} has shipped and is ready to download"
                        CloudOrderStatus.COMPLETED -> "Sales order ${order.orderId} completed successfully"
                        else -> "Sales order ${order.orderId} created · awaiting payment confirmation"
                    }
                    Toast.makeText(this, "Sales order number: ${order.orderId}", Toast.LENGTH_LONG).show()
                }.onFailure {
                    renderSection()
                    status.text = "Failed to create sales order: ${it.message.orEmpty()}"
                }
                // Runs after both outcomes, so a newly pending order starts the five-second poll.
                scheduleOrderPolling()
            }
        }
    }

    /**
     * Writes a snapshot copy of cartIds, so later changes to the set do not alter the instance
     * handed to the editor.
     */
    fun saveCart() = getSharedPreferences("velritra", MODE_PRIVATE).edit()
        .putStringSet("商店购物车", cartIds.toSet()).apply()

    /**
     * Checks an item before queueing it: unavailable items and unpaid priced items are refused
     * with a toast (the latter shows order status when an order exists). A track already waiting
     * in the queue is skipped; one that is downloading is no longer in the queue, so it can be
     * queued again.
     */
    private fun queueDownload(item: CloudStoreItem) {
        if (!item.available) {
            Toast.makeText(this, "This item is being prepared and cannot be downloaded yet", Toast.LENGTH_SHORT).show()
            return
        }
        if (!item.owned && item.priceCents > 0) {
            val order = ordersByTrack[item.trackId]
            Toast.makeText(
                this,
                if (order == null) "Please check out first and wait for administrator authorization"
                else "Order ${order.orderId}: ${orderStatusText(order)}",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (downloadQueue.any { it.trackId == item.trackId }) return
        downloadQueue.addLast(item)
        startNextDownload()
    }

    /**
     * Takes the next queued item unless a download is already running. An empty queue stops the
     * soundfont keep-alive service.
     */
    private fun startNextDownload() {
        if (downloadActive) return
        val item = downloadQueue.removeFirstOrNull() ?: run {
            SoundFontDownloadKeepAliveService.stop(this)
            return
        }
        downloadActive = true
        download(item)
    }

    /**
     * Downloads one item on a worker thread and installs it, then on the main thread removes it
     * from the cart and either starts the next queued item or reloads the store. Soundfonts go to
     * the managed bank under their own file name, replacing any old copy; tracks get a unique name
     * in the external library folder.
     */
    private fun download(item: CloudStoreItem) {
        status.text = getString(R.string.store_downloading, item.title)
        val isSoundFont = item.fileName.endsWith(".sf2", ignoreCase = true)
        if (isSoundFont) SoundFontDownloadKeepAliveService.start(this, item.title)
        kotlin.concurrent.thread(name = "VelriTra-Store-Download") {
            val result = runCatching {
                // Runs before any file work for every item; if it throws, nothing is downloaded
                // and the failure text is shown.
                client.claimFreeItem(item)
                val dir = if (isSoundFont) SoundFontBank.managedRoot() else File(Environment.getExternalStorageDirectory(), "VELRITRA/Library/已购云曲")
                if (!dir.exists() && !dir.mkdirs()) throw IllegalStateException(if (isSoundFont) "Could not create the soundfont bank directory" else "Could not create the purchased tracks directory")
                val safeName = File(item.fileName).name.ifBlank { if (isSoundFont) "store-soundfont.sf2" else "track.mid" }
                val target = if (isSoundFont) File(dir, safeName) else PhoneLibraryScanner.uniqueTarget(dir, safeName)
                val remoteUrl = client.storeItemUrl(item.path)
                // Only soundfonts need the remote size, which the HEAD request supplies for the
                // skip check, the space check and part planning; tracks use 0.
                val archiveBytes = if (isSoundFont) remoteContentLength(remoteUrl) else 0L
                // A soundfont file already at the target with exactly the remote size is not
                // downloaded again; it is only re-registered and set as the active soundfont path.
                if (isSoundFont && target.isFile && target.length() == archiveBytes) {
                    SoundFontBank.trust(this, target, item.title)
                    getSharedPreferences("velritra", MODE_PRIVATE).edit()
                        .putString(SoundFontBank.PREFERENCE_KEY, target.absolutePath)
                        .apply()
                } else {
                    if (isSoundFont) requireFreeSpace(dir, archiveBytes)
                    // Both paths first write a temporary file, so an existing target is replaced
                    // only after the new file passes validation.
                    val tmp = if (isSoundFont) downloadSoundFontParts(
                        remoteUrl,
                        dir,
                        safeName,
                        item.title,
                        archiveBytes
                    ) else downloadFile(remoteUrl, File(dir, "$safeName.part"))
                    // Soundfonts must carry the RIFF/sfbk header; tracks only need at least 4
                    // bytes.
                    if (isSoundFont && !isSoundFont2(tmp)) throw IllegalArgumentException("The downloaded soundfont has an invalid format")
                    if (!isSoundFont && tmp.length() < 4L) throw IllegalStateException("The track file is incomplete")
                    if (target.exists()) target.delete()
                    if (!tmp.renameTo(target)) throw IllegalStateException("Could not save the purchased item")
                    if (isSoundFont) {
                        SoundFontBank.trust(this, target, item.title)
                        getSharedPreferences("velritra", MODE_PRIVATE).edit()
                            .putString(SoundFontBank.PREFERENCE_KEY, target.absolutePath)
                            .apply()
                    } else MediaScannerConnection.scanFile(this, arrayOf(target.absolutePath), null, null)
                }
                target
            }
            // Cleared before the main-thread callback, so startNextDownload below can begin the
            // next item.
            downloadActive = false
            runOnUiThread {
                result.onSuccess { file ->
                    cartIds -= item.trackId
                    saveCart()
                    // A download can finish after the screen closes; the cart is still updated,
                    // but views are touched only while the activity is alive.
                    if (!isFinishing && !isDestroyed) {
                        status.text = if (isSoundFont) {
                            "${item.title} · Soundfont installed"
                        } else {
                            getString(R.string.store_downloaded, file.name)
                        }
                    }
                }
                result.onFailure {
                    if (!isFinishing && !isDestroyed) {
                        status.text = getString(R.string.store_download_failed, it.message.orEmpty())
                    }
                }
                // Chains the queue serially; when it drains, the keep-alive service stops and the
                // store reloads so ownership and orders are current.
                if (downloadQueue.isNotEmpty()) {
                    startNextDownload()
                } else {
                    SoundFontDownloadKeepAliveService.stop(this)
                    if (!isFinishing && !isDestroyed) {
                        loadStore()
                    }
                }
            }
        }
    }

    /**
     * Asks for the resource size with a HEAD request. A non-2xx status, a missing or non-numeric
     * Content-Length, or a length of zero or less throws, which fails the whole download.
     */
    private fun remoteContentLength(remoteUrl: String): Long {
        val connection = URL(remoteUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", "VelriTra-Android/1.0")
        return try {
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            val length = connection.getHeaderField("Content-Length")?.toLongOrNull()
                ?: throw IllegalStateException("The server did not return the soundfont size")
            if (length <= 0L) throw IllegalArgumentException("Invalid soundfont size")
            length
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Requires the file size plus 20% plus 200 MiB of headroom. For a 1 GiB soundfont: 1073741824
     * + 214748364 + 209715200 = 1498205388 bytes, shown as "1.40 GB". Free space exactly equal to
     * the requirement still fails.
     */
    private fun requireFreeSpace(directory: File, archiveBytes: Long) {
        val required = archiveBytes + archiveBytes / 5L + 200L * 1024L * 1024L
        val available = runCatching { directory.usableSpace }.getOrDefault(0L)
        if (available <= 0L) return // Usable space unknown: skip the check.
        if (available <= required) {
            throw IllegalArgumentException(
                "Not enough free space: ${gigabytes(required)} needed, ${gigabytes(available)} available"
            )
        }
    }

    /**
     * Divides by 1024 three times, so 209715200 bytes formats as "0.20 GB".
     */
    private fun gigabytes(bytes: Long): String =
        String.format(Locale.US, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)

    /**
     * Splits the soundfont into 8 MiB parts and downloads them with a pool of workers into a
     * hidden ".<name>.parts" folder, then joins them in order into "<name>.part". Finished part
     * files survive a failed run, so a later attempt only fetches what is missing.
     */
    private fun downloadSoundFontParts(
        remoteUrl: String,
        directory: File,
        safeName: String,
        title: String,
        archiveBytes: Long
    ): File {
        if (archiveBytes <= 0L) throw IllegalArgumentException("Invalid soundfont size")
        val partSize = DownloadTuning.PART_SIZE_BYTES
        // Ceiling division: 20000000 bytes gives (20000000 + 8388607) / 8388608 = 3 parts, the
        // last 20000000 - 16777216 = 3222784 bytes long.
        val partCount = ((archiveBytes + partSize - 1L) / partSize).toInt()
        val partDirectory = File(directory, ".$safeName.parts")
        if (!partDirectory.exists() && !partDirectory.mkdirs()) {
            throw IllegalStateException("Could not create the resumable-download directory")
        }
        // Progress starts from the bytes in finished part files; the name match is exact, so
        // ".tmp" files are not counted.
        val completedBytes = AtomicLong(
            partDirectory.listFiles().orEmpty()
                .filter { it.name.matches(Regex("""part-\d{3}""")) }
                .sumOf { it.length() }
        )
        val lastVisibleProgress = AtomicInteger(-1)
        val nextPart = AtomicInteger(0)
        val workers = DownloadTuning.partWorkerCount(archiveBytes, partCount)
        val pool = Executors.newFixedThreadPool(workers)
        try {
            // Each worker takes the next index from the shared counter until it passes partCount,
            // so every part goes to exactly one worker. invokeAll waits for all workers, and get()
            // rethrows the first failure.
            pool.invokeAll(List(workers) {
                Callable {
                    while (true) {
                        val index = nextPart.getAndIncrement()
                        if (index >= partCount) break
                        val offset = index * partSize
                        val expectedLength = minOf(partSize, archiveBytes - offset)
                        downloadSoundFontPart(
                            remoteUrl, partDirectory, index, offset, expectedLength,
                            partCount, archiveBytes, completedBytes, lastVisibleProgress,
                            title, workers
                        )
                    }
                }
            }).forEach { it.get() }
        } finally {
            // Runs whether the workers succeed or fail, so no pool threads are left behind.
            pool.shutdownNow()
        }

        val partial = File(directory, "$safeName.part")
        if (partial.exists()) partial.delete()
        // Parts are joined in index order; a missing part file makes inputStream throw and fails
        // the download.
        partial.outputStream().use { output ->
            for (index in 0 until partCount) {
                File(partDirectory, "part-%03d".format(Locale.US, index)).inputStream().use { input ->
                    input.copyTo(output, bufferSize = 256 * 1024)
                }
            }
        }
        // Part and total sizes are checked separately, so a wrong total still fails here even if
        // each part passed.
        if (partial.length() != archiveBytes) {
            throw IllegalArgumentException("Downloaded soundfont size does not match")
        }
        // The parts folder is removed only after the joined file matches the expected size.
        partDirectory.listFiles()?.forEach { it.delete() }
        partDirectory.delete()
        return partial
    }

    /**
     * Fetches one part with up to three attempts. Bytes go into "part-NNN.tmp" and are renamed to
     * "part-NNN" only once the length matches, so a finished part file is always complete. Every
     * byte read also updates the shared progress counter and the status line.
     */
    private fun downloadSoundFontPart(
        remoteUrl: String,
        partDirectory: File,
        index: Int,
        offset: Long,
        expectedLength: Long,
        partCount: Int,
        archiveBytes: Long,
        completedBytes: AtomicLong,
        lastVisibleProgress: AtomicInteger,
        title: String,
        workers: Int
    ) {
        val part = File(partDirectory, "part-%03d".format(Locale.US, index))
        // A part that already has the expected length was finished in an earlier run and is
        // skipped.
        if (part.length() == expectedLength) return
        if (part.length() > expectedLength) part.delete()
        val resumable = File(partDirectory, "${part.name}.tmp")
        if (resumable.length() > expectedLength) resumable.delete()
        var attempt = 1
        var lastError: Throwable? = null
        while (attempt <= DOWNLOAD_RETRIES) {
            var attemptBytes = 0L
            try {
                val connection = URL(remoteUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 20_000
                connection.readTimeout = 45_000
                connection.setRequestProperty("User-Agent", "VelriTra-Android/1.0")
                connection.setRequestProperty("Accept-Encoding", "identity")
                // Resume after the bytes already in the temporary part file
                connection.setRequestProperty("Range", "bytes=${offset + resumable.length()}-${offset + expectedLength - 1L}")
                val responseCode = connection.responseCode
                if (responseCode != 200 && responseCode != 206) {
                    throw IllegalStateException("Download failed with HTTP $responseCode")
                }
                // A 200 reply means the server ignored the range and would resend the part from
                // its start. With a partial temp file, that file is deleted and the attempt fails,
                // so the next attempt starts the part from its offset.
                if (responseCode == 200 && resumable.length() > 0L) {
                    resumable.delete()
                    throw IllegalStateException("The server does not support resumable soundfont downloads")
                }
                connection.inputStream.use { input ->
                    java.io.FileOutputStream(resumable, true).use { output ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            attemptBytes += read
                            val overall = completedBytes.addAndGet(read.toLong())
                            // Overall percentage across all workers: 5000000 of 20000000 bytes
                            // gives 25.
                            val percent = (overall * 100L / archiveBytes).toInt()
                            // getAndSet lets only the worker that first reaches a new percentage
                            // post a UI update, which limits posts to about one per percent.
                            if (lastVisibleProgress.getAndSet(percent) != percent) {
                                runOnUiThread {
                                    if (!isFinishing && !isDestroyed) {
                                        status.text = "$title · $workers parallel connections · $percent%"
                                    }
                                }
                            }
                        }
                    }
                }
                if (resumable.length() != expectedLength) {
                    throw IllegalArgumentException("Part ${index + 1}/$partCount is incomplete")
                }
                if (part.exists()) part.delete()
                if (!resumable.renameTo(part)) {
                    throw IllegalArgumentException("Could not save the downloaded part")
                }
                return
            } catch (error: Throwable) {
                lastError = error
                // Removes this attempt's bytes from the shared counter; the temp file keeps them
                // and the next attempt resumes after them.
                completedBytes.addAndGet(-attemptBytes)
                // Waits 700 ms after the first failure and 1400 ms after the second; after the
                // third, the last error is rethrown.
                if (attempt < DOWNLOAD_RETRIES) Thread.sleep(700L * attempt)
            }
            attempt++
        }
        throw lastError ?: IllegalStateException("Part download failed")
    }

    /**
     * Streams the whole response into the temporary file, overwriting it; a non-2xx status throws
     * before anything is written.
     */
    private fun downloadFile(remoteUrl: String, temporary: File): File {
        val connection = URL(remoteUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", "VelriTra-Android/1.0")
        if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode}")
        connection.inputStream.use { input -> temporary.outputStream().use { output -> input.copyTo(output, bufferSize = 256 * 1024) } }
        return temporary
    }

    /**
     * Zero or negative cents show the localized free label; 1999 cents shows "¥19.99".
     */
    private fun formatPrice(cents: Int): String =
        if (cents <= 0) getString(R.string.store_free)
        else String.format(Locale.US, "¥%.2f", cents / 100.0)

    /**
     * Reads the first 12 bytes as a RIFF header and accepts only form type "sfbk"; files under 20
     * bytes are rejected without reading.
     */
    private fun isSoundFont2(file: File): Boolean {
        if (file.length() < 20L) return false
        file.inputStream().use {
            val header = ByteArray(12)
            if (it.read(header) != header.size) return false
            return header.copyOfRange(0, 4).toString(Charsets.US_ASCII) == "RIFF" &&
                header.copyOfRange(8, 12).toString(Charsets.US_ASCII) == "sfbk"
        }
    }

    /**
     * Uses effectiveStatus at the current time, so the label can differ from the stored status.
     * The when covers all five statuses.
     */
    private fun orderStatusText(order: CloudStoreOrder): String = when (order.effectiveStatus(System.currentTimeMillis())) {
        CloudOrderStatus.PENDING -> "Not delivered · awaiting payment confirmation"
        CloudOrderStatus.SHIPPED -> "Delivered · shipped"
        CloudOrderStatus.COMPLETED -> "Completed"
        CloudOrderStatus.CANCELLED -> "Canceled"
        CloudOrderStatus.EXPIRED -> "Expired"
    }

    /**
     * Prefers the order's amount over the catalogue price. With no order the item is labelled
     * delivered, and the re-download note appears when the order allows download or the item is
     * owned.
     */
    private fun purchaseDetail(item: CloudStoreItem, order: CloudStoreOrder?): String {
        val amount = order?.amountCents ?: item.priceCents
        val basis = if (order == null) "Delivered" else orderStatusText(order)
        val renewed = if (order?.status?.canDownload == true || item.owned) " · available to download again" else ""
        return "Total ${formatPrice(amount)} · $basis$renewed"
    }

    override fun onResume() {
        super.onResume()
        // Restarts the checkout poll that onPause cancelled, and refreshes the banner in case the
        // account changed while away.
        scheduleOrderPolling()
        renderGuestBanner()
    }

    /**
     * Removes the pending reload so no store load is started while the screen is not in front.
     */
    override fun onPause() {
        orderPoll?.let(list::removeCallbacks)
        orderPoll = null
        super.onPause()
    }

    /**
     * Shows visibleItems, using the position as the id. Each row's button calls openItem, the same
     * path as tapping the row.
     */
    private inner class StoreAdapter : BaseAdapter() {
        override fun getCount() = visibleItems.size
        override fun getItem(position: Int) = visibleItems[position]
        override fun getItemId(position: Int) = position.toLong()
        /**
         * Builds a new row on every call from the item and the current section. The first matching
         * case sets the detail text: cart and checkout rows show order status; then unavailable,
         * purchased, owned, free and priced items follow in that order.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            val detail = when {
                section == StoreSection.CART -> ordersByTrack[item.trackId]?.let {
                    "${orderStatusText(it)} · ${it.orderId} · tap to remove"
                } ?: "In cart · tap to remove"
                section == StoreSection.CHECKOUT -> ordersByTrack[item.trackId]?.let {
                    "${orderStatusText(it)} · ${it.orderId}"
                } ?: if (item.owned || item.priceCents == 0) "Available to download now" else "Order not yet created"
                !item.available -> "In preparation · not available for purchase"
                section == StoreSection.PURCHASED -> purchaseDetail(item, ordersByTrack[item.trackId])
                item.owned -> getString(R.string.store_owned)
                item.priceCents == 0 -> "Free · Add to cart"
                else -> "${formatPrice(item.priceCents)} · Add to cart"
            }
            val kind = if (item.fileName.endsWith(".sf2", true)) "Soundfont · " else ""
            // The in-cart marker appears only outside the cart and checkout, where every row is
            // already a cart item.
            val inCart = if (section != StoreSection.CART && section != StoreSection.CHECKOUT && item.trackId in cartIds) " · In cart" else ""
            val dp = resources.displayMetrics.density
            val row = LinearLayout(this@CloudStoreActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_store_product_card)
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            row.addView(StoreArtworkView(this@CloudStoreActivity).apply {
                label = if (item.fileName.endsWith(".sf2", true)) "SF2" else "MIDI"
            }, LinearLayout.LayoutParams((72 * dp).toInt(), (72 * dp).toInt()))
            val content = LinearLayout(this@CloudStoreActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((14 * dp).toInt(), 0, (10 * dp).toInt(), 0)
            }
            content.addView(TextView(this@CloudStoreActivity).apply {
                text = item.title
                textSize = 18f
                setTextColor(getColor(R.color.modern_text))
                setSingleLine(false)
                maxLines = Int.MAX_VALUE
                ellipsize = null
            })
            content.addView(TextView(this@CloudStoreActivity).apply {
                // Purchased rows show quantity and unit price; other sections show sales count and
                // rating.
                text = if (section == StoreSection.PURCHASED) "Qty 1    Unit price ${formatPrice(item.priceCents)}" else "Sold ${item.soldCount}    Positive rating ${item.ratingIndex}%"
                textSize = 13f
                setTextColor(getColor(R.color.modern_success))
                gravity = Gravity.START
                setPadding(0, 4, 0, 0)
            })
            content.addView(TextView(this@CloudStoreActivity).apply {
                text = "Price ${formatPrice(item.priceCents)}"
                textSize = 18f
                setTextColor(getColor(R.color.modern_text))
                setPadding(0, 4, 0, 0)
            })
            content.addView(TextView(this@CloudStoreActivity).apply {
                text = "$kind$detail$inCart"
                textSize = 13f
                setTextColor(getColor(R.color.modern_text_secondary))
                setPadding(0, 3, 0, 0)
            })
            row.addView(content, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The button label only mirrors openItem's choice; openItem decides what the tap
            // really does.
            val actionText = when (section) {
                StoreSection.SHELF -> if (!item.available) "Unavailable" else if (item.owned) "Download" else "Add to cart"
                StoreSection.PURCHASED -> "Download"
                StoreSection.CART -> "Remove"
                StoreSection.CHECKOUT -> if (item.owned) "Download" else "View"
            }
            row.addView(Button(this@CloudStoreActivity).apply {
                text = actionText
                isAllCaps = false
                // Unavailable items get a disabled, faded button (alpha 0.42), but tapping the row
                // still reaches openItem, which rejects them with a toast.
                isEnabled = item.available
                alpha = if (item.available) 1f else 0.42f
                setBackgroundResource(
                    if (section == StoreSection.SHELF && !item.owned) R.drawable.bg_metal_play
                    else R.drawable.bg_modern_soft
                )
                setTextColor(getColor(R.color.modern_text))
                setOnClickListener { openItem(item) }
            }, LinearLayout.LayoutParams((108 * dp).toInt(), (48 * dp).toInt()))
            return row
        }
    }
}

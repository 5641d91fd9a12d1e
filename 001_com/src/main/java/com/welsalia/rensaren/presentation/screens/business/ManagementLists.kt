/*
 * Shows a paged, searchable list of either customers or products, chosen by a flag, and loads each
 * page from a management API. ManagementListContent holds all the state: search text, page, loaded
 * rows, page count, total, loading and error. A single effect in it refetches whenever any of
 * these inputs change. It then either draws its own desktop column or passes that state and
 * callbacks to the stateless mobile layout. Both layouts share the row, empty-state and add-label
 * composables below, and both gate add, edit and delete behind permission checks on SharedPrefs.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.EmptyState
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.StatusBadge
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * The effect restarts on any change of customers, search, page, reload or refreshKey, cancelling
 * the run in progress; because typing changes search, the 250 ms delay drops keystrokes that
 * arrive within it. Rows are cleared first, so old items never show under a new query. The page
 * count is at least 1, and total falls back to the item count when meta is absent. If the server
 * reports fewer pages than the current page, page is clamped, which restarts the effect: page 5
 * with totalPages 3 becomes 3 and reloads. Every search edit resets page to 1, and reload++
 * retries with the same inputs.
 */
@Composable fun ManagementListContent(customers:Boolean, refreshKey:Any?, onAdd:()->Unit, onCustomerEdit:(CustomerModel)->Unit={}, onProductEdit:(ProductModel)->Unit={}, onProductDelete:(ProductModel)->Unit={}, onCustomerOpen:(CustomerModel)->Unit={}, onCustomerProfile:(CustomerModel)->Unit={}) {val prefs=koinInject<SharedPrefs>();val api=rememberManagementApi();var search by rememberSaveable{mutableStateOf("")};var page by rememberSaveable{mutableStateOf(1)};var people by remember{mutableStateOf<List<CustomerModel>>(emptyList())};var products by remember{mutableStateOf<List<ProductModel>>(emptyList())};var pages by remember{mutableStateOf(1)};var total by remember{mutableStateOf(0)};var loading by remember{mutableStateOf(true)};var error by remember{mutableStateOf<String?>(null)};var reload by remember{mutableStateOf(0)};LaunchedEffect(customers,search,page,reload,refreshKey){loading=true;error=null;people=emptyList();products=emptyList();/* short pause before querying */delay(250);try{if(customers){val result=api.customers(search,page);if(result is Result.Success){people=result.data.items;pages=(result.data.meta?.totalPages ?: 1).coerceAtLeast(1);total=result.data.meta?.total ?: people.size}else if(result is Result.Error)error=result.message}else{val result=api.products(search,page);if(result is Result.Success){products=result.data.items;pages=(result.data.meta?.totalPages ?: 1).coerceAtLeast(1);total=result.data.meta?.total ?: products.size}else if(result is Result.Error)error=result.message};if(page>pages)page=pages}finally{loading=false}};if(LocalMobileDesign.current)MobileManagementList(customers,prefs,people,products,total,loading,error,search,page,pages,{search=it;page=1},{reload++},{page--},{page++},onAdd,onCustomerEdit,onCustomerOpen,onCustomerProfile,onProductEdit,onProductDelete) else Surface(Modifier.fillMaxSize(),color=MaterialTheme.colorScheme.background,contentColor=MaterialTheme.colorScheme.onBackground){Column(Modifier.fillMaxSize().padding(16.dp),Arrangement.spacedBy(12.dp)){AppSectionHeader(if(customers) "Customers" else "Products","$total records · Edit details without changing ${if(customers) "balances" else "stock"}");if(prefs.can(if(customers) "parties.create" else "inventory.manage"))PrimaryButton(if(customers) "Add customer" else "Add product",onAdd);DukanTextField(search,{search=it;page=1},if(customers) "Search name, mobile or group" else "Search product, SKU or category",Modifier.fillMaxWidth());if(loading)InlineLoadingIndicator(Modifier.fillMaxWidth());error?.let{Text(it,color=MaterialTheme.colorScheme.error);TextButton({reload++}){Text("Retry")}};LazyColumn(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(10.dp)){if(customers)items(people,key={it.id}){CustomerListItem(it,onCustomerProfile,prefs,onCustomerOpen,onCustomerEdit)} else items(products,key={it.id}){ProductListItem(it,prefs,onProductEdit,onProductDelete)};if(!loading&&error==null&&people.isEmpty()&&products.isEmpty())item{EmptyListState(search,if(customers) "customer" else "product"){search=it;page=1}}};Row(Modifier.fillMaxWidth(),Arrangement.SpaceBetween,Alignment.CenterVertically){TextButton({page--},enabled=!loading&&page>1){Text("Previous")};Text("$page / $pages",style=MaterialTheme.typography.labelLarge);TextButton({page++},enabled=!loading&&page<pages){Text("Next")}}}}}

/**
 * Stateless: it only renders what ManagementListContent passes in and reports actions through the
 * callbacks. Content width is capped at 720 dp and centred. The header reads as loading, as
 * unavailable on error, or as a count with a plural, so a total of 1 gives "1 customer" and 3
 * gives "3 customers". A customer list with rows is clipped into one rounded surface with no gaps,
 * while products are separate cards with 12 dp between them. Previous and Next are disabled while
 * loading, and also at page 1 or the last page.
 */
@Composable private fun MobileManagementList(customers:Boolean, prefs:SharedPrefs, people:List<CustomerModel>, products:List<ProductModel>, total:Int, loading:Boolean, error:String?, search:String, page:Int, pages:Int, onSearch:(String)->Unit, onRetry:()->Unit, onPrevious:()->Unit, onNext:()->Unit, onAdd:()->Unit, onCustomerEdit:(CustomerModel)->Unit, onCustomerOpen:(CustomerModel)->Unit, onCustomerProfile:(CustomerModel)->Unit, onProductEdit:(ProductModel)->Unit, onProductDelete:(ProductModel)->Unit){val noun=if(customers) "customer" else "product";Box(Modifier.fillMaxSize(),contentAlignment=Alignment.TopCenter){Column(Modifier.widthIn(max=720.dp).fillMaxSize().padding(20.dp),verticalArrangement=Arrangement.spacedBy(16.dp)){FlowRow(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(16.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){Text(when{loading -> "Loading ${noun}s…";error!=null -> "${if(customers) "Customer" else "Product"} list unavailable";else -> "$total ${if(total==1) noun else "${noun}s"}"},style=MaterialTheme.typography.titleMedium,modifier=Modifier.padding(vertical=12.dp));if(prefs.can(if(customers) "parties.create" else "inventory.manage"))OutlinedButton(onAdd,Modifier.heightIn(min=48.dp),shape=MobileDesign.controlShape){AddItemLabel(noun)}};DukanTextField(search,onSearch,if(customers) "Search name, mobile or group" else "Search product, SKU or category",Modifier.fillMaxWidth(),leadingIcon=Icons.Default.Search);if(loading)InlineLoadingIndicator(Modifier.fillMaxWidth());error?.let{Text(it,color=MaterialTheme.colorScheme.error,style=MaterialTheme.typography.bodyMedium);TextButton(onRetry){Text("Retry")}};LazyColumn(Modifier.weight(1f).fillMaxWidth().then(if(customers&&people.isNotEmpty())Modifier.clip(MobileDesign.controlShape).background(MaterialTheme.colorScheme.surface) else Modifier),verticalArrangement=Arrangement.spacedBy(if(customers) 0.dp else 12.dp)){if(customers)items(people,key={it.id}){CustomerListItem(it,onCustomerProfile,prefs,onCustomerOpen,onCustomerEdit)} else items(products,key={it.id}){ProductListItem(it,prefs,onProductEdit,onProductDelete)};if(!loading&&error==null&&people.isEmpty()&&products.isEmpty())item(key="empty"){EmptyListState(search,noun,onSearch)}};Row(Modifier.fillMaxWidth(),Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){OutlinedButton(onPrevious,enabled=!loading&&page>1,shape=MobileDesign.controlShape){Text("Previous")};Text("$page / $pages",style=MaterialTheme.typography.bodyMedium);OutlinedButton(onNext,enabled=!loading&&page<pages,shape=MobileDesign.controlShape){Text("Next")}}}}}

/** A customer row; both layouts use the mobile row until the desktop row (CustomerItemContent) is mended. */
@Composable private fun LazyItemScope.CustomerListItem(customer:CustomerModel, onCustomerProfile:(CustomerModel)->Unit, prefs:SharedPrefs, onCustomerOpen:(CustomerModel)->Unit, onCustomerEdit:(CustomerModel)->Unit) {
    // Builds the item content for a one-element list and invokes it at once with this item scope
    // and index 0, so the single customer is drawn by the shared mobile row.
    MobileManagementListItem(listOf(customer), onCustomerProfile, prefs, onCustomerOpen, onCustomerEdit)(this, 0)
}

/** A product row: name, SKU/company/category, stock (marked when low) and, with "inventory.manage", edit and delete. */
@Composable private fun ProductListItem(product:ProductModel, prefs:SharedPrefs, onProductEdit:(ProductModel)->Unit, onProductDelete:(ProductModel)->Unit) {
    Surface(Modifier.fillMaxWidth(), shape = MobileDesign.controlShape, color = MaterialTheme.colorScheme.surface) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text column takes the remaining width through weight, which keeps the action
            // buttons at their natural size on the right.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(product.name, style = MaterialTheme.typography.titleMedium)
                // Nulls are dropped and blank strings filtered out, and if nothing remains the
                // line is left out. For sku "A1", no company and category "Tea" it reads "A1 ·
                // Tea".
                listOfNotNull(product.sku, product.companyName, product.category?.name).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Values are interpolated as stored, with no number formatting or rounding.
                    Text("Stock ${product.stock} ${product.unit} · ₹${product.salePrice}", style = MaterialTheme.typography.bodyMedium)
                    // Whether stock counts as low is decided by the model's isLowStock, not here.
                    if (product.isLowStock) StatusBadge("Low stock")
                }
            }
            // Edit and delete appear only for users who have inventory.manage; for everyone else
            // the row is read-only.
            if (prefs.can("inventory.manage")) {
                TextButton({ onProductEdit(product) }) { Text("Edit") }
                TextButton({ onProductDelete(product) }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/** Shown after a load with no rows; with a search, offers to clear it. */
@Composable private fun EmptyListState(search:String, noun:String, onSearch:(String)->Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The text depends on whether a search is active. The icon is chosen by comparing noun to
        // "customer", so any other noun gets the inventory icon.
        EmptyState(if (search.isBlank()) "No ${noun}s yet" else "No ${noun}s match \"$search\"", if (search.isBlank()) "Add a $noun to see it here." else "Try another search.", if (noun == "customer") Icons.Default.People else Icons.Default.Inventory2)
        // Clearing sends an empty string through onSearch, which in ManagementListContent also
        // sets page back to 1 and so reloads the list.
        if (search.isNotBlank()) TextButton({ onSearch("") }) { Text("Clear search") }
    }
}

/**
 * Meant for an OutlinedButton's content row; the icon has no content description because the text
 * beside it already names the action.
 */
@Composable private fun AddItemLabel(noun:String) {
    Icon(Icons.Default.Add, contentDescription = null)
    Text("Add $noun", Modifier.padding(start = 8.dp))
}

/*
 * Supplies the ActiveAndroid configuration for the app's database by registering every model class
 * on a builder bound to the provider's context. The ActiveAndroid ContentProvider base class asks
 * for this configuration when the provider is created and initializes the library with it. Because
 * a content provider is created as the app process starts, the models are registered before
 * queries such as the Select on ItemsInOrder in the checks grid run.
 */
package cz.welrario.pos.content;

import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;

import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;
import cz.welrario.pos.loyalty.model.LoyaltyCardOrder;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.loyalty.model.LoyaltyProgramItem;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Discounts;
import cz.welrario.pos.models.EmployeeAuthorization;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.FloorSections;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.models.ModifierItemOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.PosEvent;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.models.TransportOptions;
import cz.welrario.pos.models.Version;

/**
 * Extends ActiveAndroid's ContentProvider, so database setup happens in the provider's onCreate
 * and the registered tables are also reachable through its content URIs.
 */
public class DatabaseContentProvider extends ContentProvider {

    @Override
    protected Configuration getConfiguration() {
        // The builder starts from the provider's context; anything not set here, such as the
        // database name and version, comes from the builder's defaults, which ActiveAndroid reads
        // from the application's manifest metadata.
        Configuration.Builder builder = new Configuration.Builder(getContext());
        // Each persisted model must be listed here to be registered as a table; a model left out
        // is not part of this configuration. The list holds 37 classes from the models, elements
        // and loyalty packages.
        builder.addModelClass(Buttons.class);
        builder.addModelClass(Coupons.class);
        builder.addModelClass(CustomerDisplay.class);
        builder.addModelClass(Customers.class);
        builder.addModelClass(Employees.class);
        builder.addModelClass(ExchangeRates.class);
        builder.addModelClass(ElementCategory.class);
        builder.addModelClass(Element.class);
        builder.addModelClass(Deposit.class);
        builder.addModelClass(DepositElement.class);
        builder.addModelClass(Items.class);
        builder.addModelClass(ItemsInOrder.class);
        builder.addModelClass(PaymentsInOrders.class);
        builder.addModelClass(Orders.class);
        builder.addModelClass(PaymentOptions.class);
        builder.addModelClass(TransportOptions.class);
        builder.addModelClass(Printers.class);
        builder.addModelClass(Shifts.class);
        builder.addModelClass(TableCategories.class);
        builder.addModelClass(Tables.class);
        builder.addModelClass(Tabs.class);
        builder.addModelClass(Taxes.class);
        builder.addModelClass(Version.class);
        builder.addModelClass(ItemDependent.class);
        builder.addModelClass(Discounts.class);
        builder.addModelClass(Modifier.class);
        builder.addModelClass(ModifierGroup.class);
        builder.addModelClass(ModifierItemOrder.class);
        builder.addModelClass(EmployeeAuthorization.class);
        builder.addModelClass(FloorPlans.class);
        builder.addModelClass(FloorSections.class);
        builder.addModelClass(PosEvent.class);
        builder.addModelClass(LoyaltyProgram.class);
        builder.addModelClass(LoyaltyProgramCard.class);
        builder.addModelClass(LoyaltyProgramItem.class);
        builder.addModelClass(LoyaltyCardOrder.class);
        builder.addModelClass(LoyaltyCardItemOrder.class);
        // create() returns the finished Configuration that the base class hands to ActiveAndroid.
        return builder.create();
    }
}

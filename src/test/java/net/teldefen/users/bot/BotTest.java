/*
 * Tests a bot actor inside an ActiveMQ-backed venue test harness. Before each test a fresh harness
 * gets a listener that appends every payload it sees to a shared list, which is cleared after the
 * test. Each bot is configured with a BotBehaviour that spreads its sending rate evenly over the
 * given target actors. The tests then wait, up to a timeout, for orders to reach the harness, for
 * a stock actor to count orders and both bots to count trades, or for sending to stop once a
 * zero-rate behaviour is sent to the bot.
 */
package net.teldefen.users.bot;

import com.google.common.base.Predicate;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.bot.BotBehaviour;
import monterey.bot.BotVarianceConstant;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;
import monterey.venue.testharness.VenueTestHarness;

import net.teldefen.data.action.Order;
import net.teldefen.monterey.StockActor;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class BotTest
{

   private static final Logger LOG = new LoggerFactory().getLogger(BotTest.class);

   private VenueTestHarness          harness;
   /**
    * Copy-on-write so the test thread can iterate the list in a predicate while the listener keeps
    * appending, without a ConcurrentModificationException.
    */
   private final List<Object>        allTestMessages = new CopyOnWriteArrayList<Object>(); // List of all messages seen by the harness
   /**
    * Upper bound passed to each eventual assertion below.
    */
   private static final long         TIMEOUT = 10000L;

   @BeforeMethod(alwaysRun = true)
   public void setupHarness()
   {
      harness = VenueTestHarness.Factory.newInstance("activemq"); // ActiveMQ based VenueTestHarness

      MessageListener listener = new MessageListener() // Add a listener which adds all harness messages to the list
      {
         public void onMessage(Object payload, MessageContext messageContext)
         {
            allTestMessages.add(payload);
         }
      };
      harness.addMessageListener(listener);
   }

   @AfterMethod(alwaysRun = true)
   public void tearDownHarness()
   {
      harness.shutdown();
      // TestNG reuses one instance for every test method, so without this clear, messages from one
      // test would count toward the next test's thresholds.
      allTestMessages.clear();
   }

   /**
    * Every target gets weight 1.0, so with two actors each receives an equal share of the rate;
    * LinkedHashMap keeps the segments in the order the actors were given.
    */
   private BotBehaviour newBotBehaviour(int rate, final List<ActorRef> actors)
   {
      Map<ActorRef, BotBehaviour.BotSegmentBehaviour> weightsBySegment = new LinkedHashMap<ActorRef, BotBehaviour.BotSegmentBehaviour>();
      for (ActorRef actorRef : actors)
         weightsBySegment.put(actorRef, new BotBehaviour.BotSegmentBehaviour(1.0, BotVarianceConstant.INSTANCE));
      
      return new BotBehaviour(rate, BotVarianceConstant.INSTANCE, weightsBySegment);
   }
   
   @Test
   public void testActorSendsOrders()
   {
      // Targeting the harness's own embedded actor routes the bot's output to the recording
      // listener.
      BotBehaviour botBehaviour = newBotBehaviour(100, ImmutableList.of(harness.getEmbeddedActorRef()));
      
      final Map<String, ? extends Serializable> config = ImmutableMap.of("botBehaviour", botBehaviour);
      harness.newActor(new ActorSpec(TeldeFenBotActor.class.getName(), "Bot", config));

      TestUtils.assertEventually(Suppliers.ofInstance(allTestMessages), new Predicate<List<Object>>()
      {
         public boolean apply(final List<Object> messages)
         {
            // Below five messages the check keeps waiting; because the list is only appended to,
            // one non-Order payload keeps the predicate false until the timeout.
            if (messages.size() < 5)
               return false;
            else
            {
               // make sure they're all orders
               for (Object message : messages)
                  if (!(message instanceof Order))
                     return false;
               
               return true;
            }
         }
      }, TIMEOUT);
   }
   
   @Test
   public void testIntegration() throws Throwable
   {
      // setup a local test stock
      final ActorRef testStock = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
      BotBehaviour botBehaviour = newBotBehaviour(100, ImmutableList.of(testStock));
      
      // setup 2 bots with the above stock with a rate of 100     
      final Map<String, ? extends Serializable> config = ImmutableMap.of("botBehaviour", botBehaviour);
      // Both bots share one config, so both send to the same single stock actor.
      final ActorRef bobBot = harness.newActor(new ActorSpec(TeldeFenBotActor.class.getName(), "BobBot", config));
      final ActorRef jimBot = harness.newActor(new ActorSpec(TeldeFenBotActor.class.getName(), "JimBot", config));
      
      
      TestUtils.assertSucceedsEventually(new Runnable()
      {
         @Override
         public void run()
         {
            // verify the test stock has received more than 10 orders
            StockActor stock = (StockActor)harness.getActorInstance(testStock);
            // Strictly more than 10 orders, counted across both bots together.
            Assert.assertTrue(stock.getOrderCount() > 10, "orderCount=" + stock.getOrderCount());
            
            // verify both bots have traded at least once
            int bobTrades = ((TeldeFenBotActor)harness.getActorInstance(bobBot)).getTradeCount();
            int jimTrades = ((TeldeFenBotActor)harness.getActorInstance(jimBot)).getTradeCount();
            
            // Both messages print both counts, so a failure shows whether one bot or both had no
            // trades.
            Assert.assertTrue(bobTrades > 0, "bobTrades=" + bobTrades + "; jimTrades=" + jimTrades);
            Assert.assertTrue(jimTrades > 0, "bobTrades=" + bobTrades + "; jimTrades=" + jimTrades);
         }
      }, TIMEOUT);
   }

   @Test
   public void testStopsSendingAtRateZero() throws Exception
   {
      BotBehaviour botBehaviour = newBotBehaviour(100, ImmutableList.of(harness.getEmbeddedActorRef()));
      final Map<String, ? extends Serializable> config = ImmutableMap.of("botBehaviour", botBehaviour);
      ActorRef bot = harness.newActor(new ActorSpec(TeldeFenBotActor.class.getName(), "Bot", config));
      TestUtils.assertEventually(Suppliers.ofInstance(allTestMessages), new Predicate<List<Object>>()
      {
         public boolean apply(final List<Object> messages)
         {
            return messages.size() >= 5;
         }
      }, TIMEOUT);

      // The two-argument behaviour carries a rate of 0 and no segment map, replacing the running
      // configuration.
      harness.sendTo(bot, new BotBehaviour(0, BotVarianceConstant.INSTANCE));
      // The first sleep lets messages already in flight arrive before the count is taken; if 37
      // are recorded then, the list must still hold 37 after the further 300 ms.
      Thread.sleep(200);
      int sent = allTestMessages.size();
      Thread.sleep(300);
      Assert.assertEquals(allTestMessages.size(), sent);
   }

}

/*
 * Each test sends BrokerInfo object messages to a discovery queue and starts a
 * JMSBasedDiscoveryAgent with a listener that records added and removed broker names. It waits on
 * latches for the agent's callbacks, because the agent works on its own threads. Ordering decides
 * which peers are reported: lowest values first, up to the node limit, and messages with advertise
 * false are not reported. The first test wraps the connection in proxies so that one producer
 * creation fails. The second checks selection and replacement on a private vm broker, and the
 * third uses the program's own agent and connection factory.
 */
package com.brirenex.ji.replication.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.DiscoveryEvent;
import org.apache.activemq.transport.discovery.DiscoveryListener;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.brirenex.ji.adhoc.AdhocContext;

/**
 * Broker discovery over a queue of an embedded broker (vm transport, this process only): the oldest advertised
 * peers are reported, and a failed one is replaced by the next oldest.
 */
public class JMSBasedDiscoveryAgentTest {

    /**
     * Sends one advertisement: a BrokerInfo with a tcp URI built from the name, its ordering, and
     * the advertise flag as a boolean message property.
     */
    private static void advertise(Session session, MessageProducer producer, String name, long ordering, boolean advertise)
            throws Exception {
        BrokerInfo info = new BrokerInfo(name, "tcp://" + name + ":61616");
        info.setOrdering(ordering);
        ObjectMessage message = session.createObjectMessage(info);
        message.setBooleanProperty("advertise", advertise);
        producer.send(message);
    }

    /**
     * Wraps a handler in a JDK dynamic proxy that implements only the given interface.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /**
     * Unwraps InvocationTargetException, so the proxy's caller sees the exception the target threw
     * rather than the reflection wrapper.
     */
    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    public void keepsAdvertisingAfterAFailedRound() throws Exception {
        // The vm URI with persistence and JMX off starts an in-memory broker inside this process
        // under its own name, so the tests don't share queues.
        ActiveMQConnectionFactory factory =
                new ActiveMQConnectionFactory("vm://discovery-retry?broker.persistent=false&broker.useJmx=false");
        Connection connection = factory.createConnection();
        connection.start();
        JMSBasedDiscoveryAgent agent = new JMSBasedDiscoveryAgent();
        try {
            // The first producer the agent asks for fails, as during a broker restart; a later send is counted.
            Session session = connection.createSession(false, Session.DUPS_OK_ACKNOWLEDGE);
            AtomicBoolean producerFailed = new AtomicBoolean();
            CountDownLatch sent = new CountDownLatch(1);
            // Passes every call except createProducer to the real session. compareAndSet makes
            // only the first createProducer throw, and each later producer is wrapped so that its
            // send counts down the latch.
            Session failingOnce = proxy(Session.class, (p, m, a) -> {
                if (!m.getName().equals("createProducer")) {
                    return invoke(session, m, a);
                }
                if (producerFailed.compareAndSet(false, true)) {
                    throw new JMSException("broker restarting");
                }
                MessageProducer producer = session.createProducer((Destination) a[0]);
                return proxy(MessageProducer.class, (p2, m2, a2) -> {
                    Object result = invoke(producer, m2, a2);
                    if (m2.getName().equals("send")) {
                        sent.countDown();
                    }
                    return result;
                });
            });
            // The agent gets a connection whose createSession always returns the failing-once
            // session; every other call goes to the real connection.
            agent.setConnection(proxy(Connection.class,
                    (p, m, a) -> m.getName().equals("createSession") ? failingOnce : invoke(connection, m, a)));
            agent.setQueueName("ji.discovery.retry");
            agent.setLocalBrokerInfo(new BrokerInfo("self", "tcp://self:61616"));
            // A refresh of 1, so that a later advertising round can follow the failed one within
            // the wait.
            agent.setAdvertiseRefresh(1);
            agent.start();

            // A send seen within 30 s, together with the recorded failure, shows that the agent
            // advertised again after the failed round.
            assertTrue(sent.await(30, TimeUnit.SECONDS));
            assertTrue(producerFailed.get());
        } finally {
            agent.stop();
            connection.close();
        }
    }

    @Test
    public void reportsTheOldestPeersAndReplacesAFailedOne() throws Exception {
        ActiveMQConnectionFactory factory =
                new ActiveMQConnectionFactory("vm://discovery?broker.persistent=false&broker.useJmx=false");
        Connection connection = factory.createConnection();
        connection.start();
        JMSBasedDiscoveryAgent agent = new JMSBasedDiscoveryAgent();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("ji.discovery"));
            // The advertisements are queued before the agent starts, in mixed order, so the result
            // depends on ordering and not on arrival.
            advertise(session, producer, "peer4", 400, true);
            advertise(session, producer, "peer1", 100, true);
            advertise(session, producer, "peer3", 300, true);
            advertise(session, producer, "peer2", 200, true);
            // self matches the local broker info set below, and other is sent with advertise
            // false; neither is expected among the added peers.
            advertise(session, producer, "self", 1, true);
            advertise(session, producer, "other", 2, false);

            List<String> added = Collections.synchronizedList(new ArrayList<>());
            List<String> removed = Collections.synchronizedList(new ArrayList<>());
            // Separate latches count the first three adds, the fourth add after the failure, and
            // the removal.
            CountDownLatch threeAdded = new CountDownLatch(3);
            CountDownLatch fourAdded = new CountDownLatch(4);
            CountDownLatch oneRemoved = new CountDownLatch(1);
            agent.setDiscoveryListener(new DiscoveryListener() {
                public void onServiceAdd(DiscoveryEvent event) {
                    added.add(event.getBrokerName());
                    threeAdded.countDown();
                    fourAdded.countDown();
                }

                public void onServiceRemove(DiscoveryEvent event) {
                    removed.add(event.getBrokerName());
                    oneRemoved.countDown();
                }
            });
            agent.setConnection(connection);
            agent.setQueueName("ji.discovery");
            agent.setLocalBrokerInfo(new BrokerInfo("self", "tcp://self:61616"));
            // With a limit of 3, the peers with orderings 100, 200 and 300 are chosen over peer4
            // at 400.
            agent.setMaxDiscoveryNodes(3);
            agent.start();

            // the agent waits 10 s for peers before it reads the queue
            assertTrue(threeAdded.await(30, TimeUnit.SECONDS));
            // The short pause gives an unexpected fourth add time to appear before the set is
            // compared.
            Thread.sleep(200);
            assertEquals(new HashSet<>(Arrays.asList("peer1", "peer2", "peer3")), new HashSet<>(added));

            // Reporting peer1 as failed must remove it and bring in peer4, the next lowest
            // ordering, as the fourth add.
            agent.serviceFailed(new DiscoveryEvent("tcp://peer1:61616"));
            assertTrue(fourAdded.await(10, TimeUnit.SECONDS));
            assertTrue(oneRemoved.await(10, TimeUnit.SECONDS));
            assertEquals("peer4", added.get(3));
            assertEquals(Collections.singletonList("peer1"), removed);
        } finally {
            agent.stop();
            connection.close();
        }
    }

    @Test
    public void theProgramsAgentFindsThePeersAdvertisedOnItsQueue() throws Exception {
        ApplicationContext program = AdhocContext.get();
        JMSBasedDiscoveryAgent agent = program.getBean("jmsBasedDiscoveryAgent", JMSBasedDiscoveryAgent.class);
        Connection connection = program.getBean("replicationConnectionFactory", ActiveMQConnectionFactory.class).createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The program's agent reads ji.replication.discovery, so the test advertises on that
            // queue with a connection from the program's factory.
            MessageProducer producer = session.createProducer(session.createQueue("ji.replication.discovery"));
            advertise(session, producer, "east", 100, true);
            advertise(session, producer, "west", 200, true);
            // localhost and notice (the latter not advertised) are not expected among the added
            // peers, which leaves east and west.
            advertise(session, producer, "localhost", 1, true);
            advertise(session, producer, "notice", 300, false);
            List<String> added = Collections.synchronizedList(new ArrayList<>());
            CountDownLatch twoAdded = new CountDownLatch(2);
            // The listener is set on the program's agent before start, so the two adds are
            // recorded.
            agent.setDiscoveryListener(new DiscoveryListener() {
                public void onServiceAdd(DiscoveryEvent event) {
                    added.add(event.getBrokerName());
                    twoAdded.countDown();
                }

                public void onServiceRemove(DiscoveryEvent event) {
                }
            });
            agent.start();

            // the agent waits 10 s for peers before it reads the queue
            assertTrue(twoAdded.await(30, TimeUnit.SECONDS));
            assertEquals(new HashSet<>(Arrays.asList("east", "west")), new HashSet<>(added));
        } finally {
            connection.close();
        }
    }
}

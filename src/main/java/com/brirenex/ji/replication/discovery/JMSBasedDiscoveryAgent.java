/*
 * Discovers peer ActiveMQ brokers through a shared JMS queue instead of multicast. start opens a
 * session, then on executor threads drains the queue once for advertisements and repeatedly posts
 * this node's own BrokerInfo. Received advertisements are resolved to a reachable URI and stored
 * by URI; brokersSelection keeps the maxDiscoveryNodes lowest-ordered ones and reports additions
 * and removals to the DiscoveryListener asynchronously. serviceFailed drops a broker and
 * reselects, and stop ends advertising and closes the session.
 */
package com.brirenex.ji.replication.discovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.DiscoveryEvent;
import org.apache.activemq.transport.discovery.DiscoveryAgent;
import org.apache.activemq.transport.discovery.DiscoveryListener;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JMSBasedDiscoveryAgent implements DiscoveryAgent,MessageListener {


    Connection connection;
    String queueName;
    Session session;
    MessageProducer producer;
    MessageConsumer consumer;

    DiscoveryListener discoveryListener;
    /**
     * Maximum number of brokers reported to the listener at once.
     */
    private Integer maxDiscoveryNodes=3;
    private AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Seconds between self-advertisements; multiplied by 1000 before sleeping.
     */
    private Integer advertiseRefresh=3600;

    private ExecutorService executor = null;

    /**
     * Known peers keyed by URI; the first advertisement for a URI is kept and later ones are
     * ignored.
     */
    private Map<String,BrokerInfo> brokersByService = new ConcurrentHashMap<>();
    /**
     * Brokers already reported to the listener through onServiceAdd; changed only inside the
     * synchronized brokersSelection.
     */
    private List<BrokerInfo> mainBrokers = new ArrayList<>();

    private BrokerInfo localBrokerInfo;

    private static String ADVERTISE_PROPERTY_NAME="advertise";

    /**
     * The only packages allowed when an incoming ObjectMessage is deserialized: BrokerInfo's own
     * package and java.lang.
     */
    private static final List<String> BROKER_INFO_PACKAGES =
            Collections.unmodifiableList(Arrays.asList(BrokerInfo.class.getPackage().getName(), "java.lang"));

    private static final Log LOG = LogFactory.getLog(JMSBasedDiscoveryAgent.class);

    /**
     * Extension for de/activeMQ which uses only queue messaging to perform discovery..
     *
     * You can specify a collection of activemq broker as replication master, and when it starts, it will publish a message on a specific queue.
     * The activemq node will be then registered as a candidate (up to 3 candidate by default) for master live replication.
     */


    /**
     * Substitutes with resolved publicURI broker that published own private url
     */
    public BrokerInfo resolveBroker(BrokerInfo broker) {
        // A peer's public URI replaces its private one unless both peers are AwsBrokerInfo in the
        // same region and VPC. For example, a peer in another VPC with a public URI is returned as
        // a plain BrokerInfo on that public URI.
        BrokerInfo result = broker;
        if(broker instanceof AwsBrokerInfo) {
            AwsBrokerInfo awsInfo = (AwsBrokerInfo) broker;
            if(awsInfo.getPublicUri() != null) {
                result = new BrokerInfo(awsInfo.getBrokerName(),awsInfo.getPublicUri());
            }
            if(localBrokerInfo != null && localBrokerInfo instanceof AwsBrokerInfo) {
                AwsBrokerInfo localAwsBroker = (AwsBrokerInfo) localBrokerInfo;
                if(awsInfo.getRegion().equals(localAwsBroker.getRegion()) && awsInfo.getVpc().equals(localAwsBroker.getVpc())) {
                    result = broker;
                }
            }
        }
        return result;
    }



    @Override
    public void onMessage(Message message) {
        try {
            LOG.info("Received message! ".concat(message.getJMSMessageID()));

            // Under the JMS rules a missing boolean property reads as false, so such messages stop
            // at the advertise check below.
            Boolean isAdvertiseMessage = message.getBooleanProperty(ADVERTISE_PROPERTY_NAME);
            Object messageObject = null;
            if(message instanceof ObjectMessage) {
                if(message instanceof ActiveMQObjectMessage) {
                    ActiveMQObjectMessage activeMQObjectMessage = (ActiveMQObjectMessage) message;
                    // The trusted packages are restricted before getObject, which is the point
                    // where the payload is deserialized.
                    activeMQObjectMessage.setTrustAllPackages(false);
                    activeMQObjectMessage.setTrustedPackages(new ArrayList<>(BROKER_INFO_PACKAGES));
                }
                messageObject = ((ObjectMessage) message).getObject();
            }
            if(messageObject == null || !(messageObject instanceof BrokerInfo)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Message is not BrokerInfo, id: ".concat(message.getJMSMessageID()));
                }
                return;
            }
            // resolving message to resolved form of the brokerinfo
            BrokerInfo brokerInfo = resolveBroker((BrokerInfo) messageObject);
            if(!isAdvertiseMessage) {
                //for now we are not using any other types
                return;
            }
            // Needs localBrokerInfo to be non-null; start checks this before any scan is run.
            if(brokerInfo.getUri().equals(localBrokerInfo.getUri())) {
                LOG.info("Ignoring old self Advertising messages");
                return;
            }

            // Only stores the peer; brokersSelection is run by the scan or by serviceFailed, not
            // from here.
            if(!brokersByService.containsKey(brokerInfo.getUri())) {
                LOG.info("Found new Broker:".concat(brokerInfo.getBrokerName()));
                brokersByService.put(brokerInfo.getUri(),brokerInfo);
            } else {
                LOG.info("Ignoring known node:".concat(brokerInfo.getBrokerName()));
            }
        } catch (JMSException e) {
            e.printStackTrace();
        }
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    @Override
    public void setDiscoveryListener(DiscoveryListener listener) {
        this.discoveryListener = listener;
    }



    private void fireServiceRemovedEvent(final BrokerInfo brokerInfo) {
        if (discoveryListener != null && this.started.get()) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Found dead broker Name: ".concat(brokerInfo.getBrokerName()));
            }
            getExecutor().execute(new Runnable() {
                public void run() {
                    DiscoveryListener discoveryListener = JMSBasedDiscoveryAgent.this.discoveryListener;
                    if (discoveryListener != null) {
                        DiscoveryEvent discoveryEvent = new DiscoveryEvent(brokerInfo.getUri());
                        discoveryEvent.setBrokerName(brokerInfo.getBrokerName());
                        discoveryListener.onServiceRemove(discoveryEvent);
                    }
                }
            });

        }
    }

    /**
     * Sorts the known peers by ordering, lowest first, and keeps the first min(maxDiscoveryNodes,
     * size). For example, orderings 10, 20, 30, 40 with the limit 3 select 10, 20 and 30. Newly
     * selected brokers get an add event and former main brokers that dropped out get a remove
     * event. Synchronized because the scan thread and serviceFailed both call it.
     */
    private synchronized void brokersSelection() {
        if(brokersByService.isEmpty())
            return;
        ArrayList<BrokerInfo> list = new ArrayList<>(brokersByService.values());
        Collections.sort(list, new Comparator<BrokerInfo>() {
            @Override
            public int compare(BrokerInfo o1, BrokerInfo o2) {
                if(o1.getOrdering().equals(o2.getOrdering())) {
                    return 0;
                }
                return (o1.getOrdering()<o2.getOrdering())?-1:1;
            }
        });

        int size = list.size()>=maxDiscoveryNodes?maxDiscoveryNodes:list.size();

        ArrayList<BrokerInfo> selectedBrokers = new ArrayList<>(list.subList(0,size));
        for(BrokerInfo registerBroker:selectedBrokers) {
            // BrokerInfo defines no equals, so contains matches the same instance, which the map
            // keeps stable for each URI.
            if(!mainBrokers.contains(registerBroker)) {
                mainBrokers.add(registerBroker);
                fireDiscoveryService(registerBroker);
            }
        }
        for(BrokerInfo unregisterBroker:mainBrokers) {
            if(!selectedBrokers.contains(unregisterBroker)) {
                fireServiceRemovedEvent(unregisterBroker);
            }
        }
        // Shrinks mainBrokers only after the removal events are fired from the old list.
        mainBrokers.retainAll(selectedBrokers);
    }

    private void fireDiscoveryService(final BrokerInfo brokerInfo) {
        if(LOG.isInfoEnabled()) {
            LOG.info("Found new broker Name: ".concat(brokerInfo.getBrokerName()));
        }
        getExecutor().execute(new Runnable() {
            public void run() {
                DiscoveryListener discoveryListener = JMSBasedDiscoveryAgent.this.discoveryListener;
                if(discoveryListener != null) {
                    DiscoveryEvent discoveryEvent = new DiscoveryEvent(brokerInfo.getUri());
                    discoveryEvent.setBrokerName(brokerInfo.getBrokerName());
                    discoveryListener.onServiceAdd(discoveryEvent);
                }
            }
        });
    }

    @Override
    public void registerService(String s) throws IOException {

    }

    @Override
    public void serviceFailed(DiscoveryEvent discoveryEvent) throws IOException {
        // Works because the map is keyed by URI, the same value used as the DiscoveryEvent service
        // name.
        brokersByService.remove(discoveryEvent.getServiceName());
        brokersSelection();
        if(LOG.isInfoEnabled()) {
            LOG.info("Service reported about dead broker:".concat(discoveryEvent.getServiceName()));
        }
    }

    @Override
    public void start() throws Exception {
        LOG.info("Starting Discovery Service");
        // compareAndSet lets only the first start call set up the session and spawn the scan and
        // advertise tasks.
        if(started.compareAndSet(false,true)) {
            session = connection.createSession(false, Session.DUPS_OK_ACKNOWLEDGE);
            if(localBrokerInfo == null) {
                throw new IOException("You must specify a localBrokerInfo");
            }
            doScanForNewNodes();
            doAdvertiseSelf();
        }
    }

    private void doScanForNewNodes() {
        getExecutor().execute(new Runnable() {
            public void run() {
                try {
                    // Scans only while no peer is known: it waits 10 s so other nodes'
                    // advertisements can queue up, then drains the queue, stopping at the first
                    // empty receive.
                    if(brokersByService.isEmpty()) {
                        consumer = session.createConsumer(session.createQueue(queueName));
                        //giving time for other requests.
                        Thread.sleep(10000);
                        while(true) {
                            // Waits at most 1 ms, so an empty queue ends the drain almost at once.
                            Message message = consumer.receive(1);
                            if(message == null) {
                                break;
                            }
                            JMSBasedDiscoveryAgent.this.onMessage(message);
                        }
                        consumer.close();
                    }
                    if(!brokersByService.isEmpty()) {
                        brokersSelection();
                    }

                } catch (JMSException e) {
                    LOG.error("During scan some error happened :".concat(e.getLocalizedMessage()));
                } catch(InterruptedException e) {

                }
            }
        });
    }

    private void doAdvertiseSelf() {
        if(localBrokerInfo!= null) {
            getExecutor().execute(new Runnable() {
                public void run() {
                    try {
                        // Runs until stop clears started; the flag is checked only between rounds,
                        // after each sleep.
                        while(started.get()) {
                            try {
                                LOG.info("Advertising self");
                                producer = session.createProducer(session.createQueue(queueName));
                                localBrokerInfo.setHeartBeatTimestamp(System.currentTimeMillis());
                                // The ordering moves forward only while this node knows no peers,
                                // so a lone node keeps ranking as new; once peers are known it
                                // keeps its last value.
                                if(brokersByService.isEmpty()) {
                                    localBrokerInfo.setOrdering(System.currentTimeMillis());
                                }
                                ObjectMessage message = session.createObjectMessage(localBrokerInfo);
                                message.setBooleanProperty(ADVERTISE_PROPERTY_NAME,true);
                                producer.send(message);
                                LOG.info("Advertise sended, messageId:".concat(message.getJMSMessageID()));
                                // With the default 3600 this sleeps 3,600,000 ms, one hour, and
                                // the producer stays open until the sleep ends.
                                Thread.sleep(advertiseRefresh *1000);
                                producer.close();
                            } catch (JMSException e) {
                                // A failed round, such as one during a broker restart, is tried again
                                // after the refresh interval; after stop the loop ends.
                                e.printStackTrace();
                                Thread.sleep(advertiseRefresh *1000);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    @Override
    public void stop() throws Exception {
        // Only the call that flips started from true runs; clearing it ends the advertise loop at
        // its next check.
        if(started.compareAndSet(true,false)) {
            if(session != null) {
                session.close();
                if(LOG.isInfoEnabled()) {
                    LOG.info("stop - Session stopped");

                }
            }
        }
    }

    public void setLocalBrokerInfo(BrokerInfo localBrokerInfo) {
        this.localBrokerInfo = localBrokerInfo;
    }

    /**
     * Created on first use with core 5 and max 10 threads; because the queue is unbounded,
     * ThreadPoolExecutor never grows past the 5 core threads. Threads are daemons, so they do not
     * keep the JVM running.
     */
    private ExecutorService getExecutor() {
        if(executor == null) {
            final String threadName = "Notifier-" + this.toString();
            executor = new ThreadPoolExecutor(5, 10, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread t = new Thread(runnable, threadName);
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return executor;
    }

    public void setMaxDiscoveryNodes(Integer maxDiscoveryNodes) {
        this.maxDiscoveryNodes = maxDiscoveryNodes;
    }

    public void setAdvertiseRefresh(Integer advertiseRefresh) {
        this.advertiseRefresh = advertiseRefresh;
    }
}

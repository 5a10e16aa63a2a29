/*
 * Reads a message log in which each line records a node creating or receiving a message in a
 * topic, and writes reliability and latency statistics as text files. readLog must run first: it
 * fills the shared per-message records, the global and per-topic node sets, and the earliest
 * creation times. generateResults then chooses global output in the working directory when exactly
 * one topic has created messages, and otherwise writes one directory per topic. In either mode
 * reliability is computed first. It stores each message's reliability and drops over-delivered
 * messages from the shared record map, and the latency and cross files depend on that. main chains
 * the constructor, readLog and generateResults for a single input file.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;

public class LogProcessor {
    private final Scanner sc;
    /**
     * Per-message record keyed by message id. It is created on the first line naming the id,
     * whether a creation or a delivery, and every compute method reads it; reliability and
     * generateResults also remove entries.
     */
    private final HashMap<String, MessageRecord> msgInfo;
    /**
     * For each node, the message ids of every line it appears on, creations included, in file
     * order.
     */
    private final HashMap<String, List<String>> receivedMessagesPerNode;
    /**
     * Every node named on any line, creator or receiver; its size is the denominator of global
     * reliability.
     */
    private final TreeSet<String> activeNodes;
    /**
     * Message id to the topic of its creation line; a repeated creation of the same id overwrites
     * the earlier topic.
     */
    private final HashMap<String, String> mappingMessageToTopic;
    /**
     * Created message ids per topic in file order; its key count decides between global and
     * per-topic output.
     */
    private final HashMap<String, List<String>> msgPerTopic;
    /**
     * Nodes seen on any line of each topic, used as the per-topic reliability denominator.
     */
    private final HashMap<String, TreeSet<String>> activeNodesPerTopic;
    /**
     * Smallest creation timestamp in the whole log and the zero point of the global over-time
     * files; it stays Long.MAX_VALUE until a creation line is read.
     */
    private long firstMessageTransmitted;
    /**
     * Smallest creation timestamp per topic; a topic that only ever appears on delivery lines
     * keeps Long.MAX_VALUE.
     */
    private HashMap<String, Long> firstMessageTransmittedInTopic;

    /**
     * The scanner opens the file here, so a missing input fails with FileNotFoundException before
     * any parsing.
     */
    public LogProcessor(File input) throws FileNotFoundException {
        sc = new Scanner(input);
        msgInfo = new HashMap<>();
        receivedMessagesPerNode = new HashMap<>();
        activeNodes = new TreeSet<>();
        mappingMessageToTopic = new HashMap<>();
        msgPerTopic = new HashMap<>();
        activeNodesPerTopic = new HashMap<>();
        firstMessageTransmitted = Long.MAX_VALUE;
        firstMessageTransmittedInTopic = new HashMap<>();
    }

    /**
     * Fields are single-space separated: timestamp first, node second, "CRT" (any case) third for
     * a creation and anything else for a delivery, message id fourth, topic sixth. Any failure,
     * such as a blank line, a non-numeric timestamp or fewer than six tokens, prints the failing
     * line number and a stack trace, then exits with status 1.
     */
    public void readLog() {
        // Advanced only after a line is fully processed, so on failure it is the 1-based number of
        // the line that threw.
        int lineNumber = 1;
        try {
            while (sc.hasNextLine()) {
                // Splitting on a single space means two adjacent spaces yield an empty token and
                // shift every later field.
                String[] tokens = sc.nextLine().split(" ");

                long timestamp = Long.parseLong(tokens[0]);
                String node = tokens[1];
                boolean create = tokens[2].equalsIgnoreCase("CRT");
                String msgId = tokens[3];
                String topic = tokens[5];
                // Seeds the per-topic minimum so the comparison below always has a value to unbox;
                // delivery lines seed it too.
                firstMessageTransmittedInTopic.putIfAbsent(topic, Long.MAX_VALUE);

                // Only creation lines feed the topic message lists and the earliest-send times.
                if (create) {
                    mappingMessageToTopic.put(msgId, topic);

                    List<String> messages = msgPerTopic.get(topic);
                    if (messages == null) {
                        messages = new ArrayList<>();
                        msgPerTopic.put(topic, messages);
                    }
                    messages.add(msgId);

                    if (timestamp < firstMessageTransmitted) {
                        firstMessageTransmitted = timestamp;
                    }
                    if (timestamp < firstMessageTransmittedInTopic.get(topic)) {
                        firstMessageTransmittedInTopic.put(topic, timestamp);
                    }
                }

                // Creator and receivers alike count as active, both in the topic and globally.
                TreeSet<String> nodes = activeNodesPerTopic.get(topic);
                if (nodes == null) {
                    nodes = new TreeSet<>();
                    activeNodesPerTopic.put(topic, nodes);
                }
                nodes.add(node);
                activeNodes.add(node);

                List<String> msgs = receivedMessagesPerNode.get(node);
                if (msgs == null) {
                    msgs = new ArrayList<>();
                    receivedMessagesPerNode.put(node, msgs);
                }
                msgs.add(msgId);

                // Lines for one message may come in any order. Example: "5 B RCV m1 x t" followed
                // by "3 A CRT m1 x t" first builds a record with no sender and sent time -1 plus
                // one delivery to B at 5. The creation line then sets sender A and sent time 3.
                MessageRecord rec = msgInfo.get(msgId);
                if (rec == null) {
                    if (create) {
                        rec = new MessageRecord(msgId, node, timestamp);
                    } else {
                        rec = new MessageRecord(msgId);
                        rec.registerMessageDelivery(node, timestamp);
                    }
                    msgInfo.put(msgId, rec);
                } else if (create) {
                    rec.setSenderNode(node);
                    rec.setSentTimestamp(timestamp);
                } else {
                    rec.registerMessageDelivery(node, timestamp);
                }
                lineNumber++;
            }
            // Closed only on the success path, because the failure path ends the process.
            sc.close();
        } catch (Exception e) {
            System.err.println("Error processing line " + lineNumber + " of the input file.");
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Must follow readLog. If there are no creation lines at all, the key count is 0, so the
     * per-topic branch runs over nothing and no files are written.
     */
    public void generateResults() throws FileNotFoundException {
        if (msgPerTopic.keySet().size() == 1) {
            // The topic lists hold created messages only; a delivery whose creation line never
            // appears has no sent time, so the global results leave it out as well.
            msgInfo.values().removeIf(rec -> rec.getSenderNode() == null);
            // Order matters. Reliability stores each message's value and removes over-delivered
            // messages, latency stores its value, and cross prints both stored values.
            computeReliability();
            computeLatency();
            computeCross();
        } else {
            // In this branch delivery-only records stay in msgInfo, but only ids from a topic's
            // creation list are ever visited.
            for (Map.Entry<String, List<String>> topicMsgs : msgPerTopic.entrySet()) {
                String topic = topicMsgs.getKey();
                File dir = new File(topic);
                // The result of mkdir is ignored, so an existing directory is reused and the
                // PrintStreams overwrite its files.
                dir.mkdir();

                computeReliability(topic, topicMsgs.getValue());
                computeLatency(topic, topicMsgs.getValue());
                computeCross(topic, topicMsgs.getValue());
            }
        }
    }

    /**
     * Reliability counts deliveries per line, so a node that receives the same message twice
     * counts twice. Example: 3 deliveries in a topic with 5 active nodes gives 4/5 × 100 = 80.0.
     */
    private void computeReliability(String topic, List<String> msgs) throws FileNotFoundException {
        TreeMap<Float, Integer> distribution = new TreeMap<>();
        TreeMap<Long, ArrayList<Float>> reliabilityOverTime = new TreeMap<>();
        long numberOfMessages = 0;
        List<String> duplicatedSends = new ArrayList<>();

        for (String msg : msgs) {
            MessageRecord rec = msgInfo.get(msg);

            // Decremented again for each skipped message, so it ends as the number of messages in
            // the distribution and the percentages below sum to 100.
            numberOfMessages++;

            // receivers plus the sender, as a percentage of the nodes active in the topic
            float reliability = 100 * (((float) (rec.getReceivedNodes().size() + 1)) / (activeNodesPerTopic.get(topic).size()));
            // Counting the sender, more than 100% means more receptions than the topic has nodes.
            // These messages are left out of every result and dropped from msgInfo afterwards.
            if (reliability > 100) {
                // Example: 5 deliveries in a topic of 5 active nodes gives 6/5 × 100 = 120.0,
                // which is reported and excluded here.
                System.err.println("Message " + rec.getMsgID() + " presents reliability of " + reliability + " (delivered/tx: "
                        + (rec.getReceivedNodes().size() + 1) + "; total nodes: " + activeNodesPerTopic.get(topic).size());
                duplicatedSends.add(rec.getMsgID());
                numberOfMessages--;
                continue;
            }

            rec.setReliability(reliability);

            // Float keys group only exactly equal values, and the TreeMap keeps them ascending for
            // the files below.
            if (distribution.containsKey(reliability)) {
                distribution.put(reliability, distribution.get(reliability) + 1);
            } else {
                distribution.put(reliability, 1);
            }

            // Offset from the topic's first creation; messages created at the same offset are
            // averaged into one over-time line.
            long timeline = rec.getSentTimestamp() - firstMessageTransmittedInTopic.get(topic);
            ArrayList<Float> reliabilities = reliabilityOverTime.get(timeline);
            if (reliabilities == null) {
                reliabilities = new ArrayList<>();
                reliabilityOverTime.put(timeline, reliabilities);
            }
            reliabilities.add(reliability);
        }

        for (String msg : duplicatedSends) {
            msgInfo.remove(msg);
        }

        PrintStream psD = new PrintStream(new File(topic + "/ReliabilityDistribution.txt"));
        PrintStream psC = new PrintStream(new File(topic + "/ReliabilityCDF.txt"));
        int accumulator = 0;
        // Each distribution line holds the percentage of messages with that value, and each CDF
        // line the percentage with a value at or below it. Example: 60, 80, 80, 100 over 4
        // messages gives 25, 50, 25 and 25, 75, 100. An empty map writes empty files without
        // dividing.
        for (Float key : distribution.keySet()) {
            int count = distribution.get(key);
            accumulator += count;
            psD.println(key + " " + ((((float) count) / numberOfMessages) * 100));
            psC.println(key + " " + ((((float) accumulator) / numberOfMessages) * 100));
        }
        psD.close();
        psC.close();
        PrintStream psT = new PrintStream(new File(topic + "/ReliabilityOverTime.txt"));
        // Example: a topic first created at 1000, with a message at 1000 scoring 80 and two at
        // 1500 scoring 60 and 100, writes "0 80.0" and "500 80.0".
        for (long timestamp : reliabilityOverTime.keySet()) {
            ArrayList<Float> rels = reliabilityOverTime.get(timestamp);
            float acc = 0;
            for (float rel : rels) {
                acc += rel;
            }
            acc = acc / rels.size();
            psT.println(timestamp + " " + acc);
        }
        psT.close();

    }

    /**
     * Same steps over every record left in msgInfo. Every node in the log is the denominator,
     * offsets start at the earliest creation anywhere, and files go to the working directory.
     * generateResults has already removed delivery-only records, so every record here has a real
     * sent time.
     */
    private void computeReliability() throws FileNotFoundException {
        TreeMap<Float, Integer> distribution = new TreeMap<>();
        TreeMap<Long, ArrayList<Float>> reliabilityOverTime = new TreeMap<>();
        long numberOfMessages = 0;
        List<String> duplicatedSends = new ArrayList<>();

        for (MessageRecord rec : msgInfo.values()) {
            numberOfMessages++;

            float reliability = 100 * (((float) (rec.getReceivedNodes().size() + 1)) / activeNodes.size());
            if (reliability > 100) {
                System.err.println("Message " + rec.getMsgID() + " presents reliability of " + reliability + " (delivered/tx: "
                        + (rec.getReceivedNodes().size() + 1) + "; total nodes: " + this.activeNodes.size());
                // Ids are collected and removed after the loop because removing from msgInfo while
                // iterating its values view would throw ConcurrentModificationException.
                duplicatedSends.add(rec.getMsgID());
                numberOfMessages--;
                continue;
            }

            rec.setReliability(reliability);

            if (distribution.containsKey(reliability)) {
                distribution.put(reliability, distribution.get(reliability) + 1);
            } else {
                distribution.put(reliability, 1);
            }

            long timeline = rec.getSentTimestamp() - firstMessageTransmitted;
            ArrayList<Float> reliabilities = reliabilityOverTime.get(timeline);
            if (reliabilities == null) {
                reliabilities = new ArrayList<>();
                reliabilityOverTime.put(timeline, reliabilities);
            }
            reliabilities.add(reliability);
        }

        for (String msg : duplicatedSends) {
            msgInfo.remove(msg);
        }

        PrintStream psD = new PrintStream(new File("ReliabilityDistribution.txt"));
        PrintStream psC = new PrintStream(new File("ReliabilityCDF.txt"));
        int accumulator = 0;
        for (Float key : distribution.keySet()) {
            int count = distribution.get(key);
            accumulator += count;
            psD.println(key + " " + ((((float) count) / numberOfMessages) * 100));
            psC.println(key + " " + ((((float) accumulator) / numberOfMessages) * 100));
        }
        psD.close();
        psC.close();
        PrintStream psT = new PrintStream(new File("ReliabilityOverTime.txt"));
        for (long timestamp : reliabilityOverTime.keySet()) {
            ArrayList<Float> rels = reliabilityOverTime.get(timestamp);
            float acc = 0;
            for (float rel : rels) {
                acc += rel;
            }
            acc = acc / rels.size();
            psT.println(timestamp + " " + acc);
        }
        psT.close();
    }

    /**
     * Latency is the time from creation to the latest delivery, and 0 when there were no
     * deliveries. Example: sent at 100 with deliveries at 130, 180 and 150 gives 180 − 100 = 80.
     */
    private void computeLatency(String topic, List<String> msgs) throws FileNotFoundException {
        TreeMap<Long, Integer> distribution = new TreeMap<>();
        TreeMap<Long, ArrayList<Long>> latencyOverTime = new TreeMap<>();
        long numberOfMessages = 0;

        for (String msg : msgs) {
            MessageRecord rec = msgInfo.get(msg);
            // duplicated sends were dropped from msgInfo
            if (rec == null) {
                continue;
            }

            // Counted only after the null check, so percentages cover just the messages
            // reliability kept.
            numberOfMessages++;

            // getReceivedTimestamps sorts in place, so getLast is the largest delivery time, not
            // the last one read.
            long latency = rec.getReceivedTimestamps().size() > 0 ? rec.getReceivedTimestamps().getLast() - rec.getSentTimestamp() : 0;
            rec.setLatency(latency);

            if (distribution.containsKey(latency)) {
                distribution.put(latency, distribution.get(latency) + 1);
            } else {
                distribution.put(latency, 1);
            }

            // Bucketed by offset as in reliability, and each over-time line is the float average
            // of the latencies sharing that offset.
            long timeline = rec.getSentTimestamp() - firstMessageTransmittedInTopic.get(topic);
            ArrayList<Long> latencies = latencyOverTime.get(timeline);
            if (latencies == null) {
                latencies = new ArrayList<>();
                latencyOverTime.put(timeline, latencies);
            }
            latencies.add(latency);
        }

        PrintStream psD = new PrintStream(new File(topic + "/LatencyDistribution.txt"));
        PrintStream psC = new PrintStream(new File(topic + "/LatencyCDF.txt"));
        int accumulator = 0;
        // Keys are latencies in the log's timestamp units, ascending; the percentage and
        // cumulative lines follow the same rule as reliability.
        for (Long key : distribution.keySet()) {
            int count = distribution.get(key);
            accumulator += count;
            psD.println(key + " " + ((((float) count) / numberOfMessages) * 100));
            psC.println(key + " " + ((((float) accumulator) / numberOfMessages) * 100));
        }
        psD.close();
        psC.close();
        PrintStream psT = new PrintStream(new File(topic + "/LatencyOverTime.txt"));
        for (long timestamp : latencyOverTime.keySet()) {
            ArrayList<Long> latencies = latencyOverTime.get(timestamp);
            float acc = 0;
            for (long latency : latencies) {
                acc += latency;
            }
            acc = acc / latencies.size();
            psT.println(timestamp + " " + acc);
        }
        psT.close();
    }

    /**
     * Runs over every record still in msgInfo; by now no record is delivery-only or
     * over-delivered.
     */
    private void computeLatency() throws FileNotFoundException {
        TreeMap<Long, Integer> distribution = new TreeMap<>();
        TreeMap<Long, ArrayList<Long>> latencyOverTime = new TreeMap<>();
        long numberOfMessages = 0;

        for (MessageRecord rec : msgInfo.values()) {
            numberOfMessages++;

            long latency = rec.getReceivedTimestamps().size() > 0 ? rec.getReceivedTimestamps().getLast() - rec.getSentTimestamp() : 0;
            rec.setLatency(latency);

            if (distribution.containsKey(latency)) {
                distribution.put(latency, distribution.get(latency) + 1);
            } else {
                distribution.put(latency, 1);
            }

            long timeline = rec.getSentTimestamp() - firstMessageTransmitted;
            ArrayList<Long> latencies = latencyOverTime.get(timeline);
            if (latencies == null) {
                latencies = new ArrayList<>();
                latencyOverTime.put(timeline, latencies);
            }
            latencies.add(latency);
        }

        PrintStream psD = new PrintStream(new File("LatencyDistribution.txt"));
        PrintStream psC = new PrintStream(new File("LatencyCDF.txt"));
        int accumulator = 0;
        for (Long key : distribution.keySet()) {
            int count = distribution.get(key);
            accumulator += count;
            psD.println(key + " " + ((((float) count) / numberOfMessages) * 100));
            psC.println(key + " " + ((((float) accumulator) / numberOfMessages) * 100));
        }
        psD.close();
        psC.close();
        PrintStream psT = new PrintStream(new File("LatencyOverTime.txt"));
        for (long timestamp : latencyOverTime.keySet()) {
            ArrayList<Long> latencies = latencyOverTime.get(timestamp);
            float acc = 0;
            for (long latency : latencies) {
                acc += latency;
            }
            acc = acc / latencies.size();
            psT.println(timestamp + " " + acc);
        }
        psT.close();

    }

    /**
     * Writes one "reliability latency" line per kept message, in creation order within the topic,
     * using the values the two earlier methods stored.
     */
    private void computeCross(String topic, List<String> msgs) throws FileNotFoundException {
        PrintStream psX = new PrintStream(new File(topic + "/ReliabilityXLatency.txt"));
        for (String msg : msgs) {
            MessageRecord rec = msgInfo.get(msg);
            if (rec == null) {
                continue;
            }
            psX.println(rec.getReliability() + " " + rec.getLatency());
        }
        psX.close();
    }

    /**
     * Iterates HashMap values, so line order is unspecified, but each line still pairs one
     * message's two values.
     */
    private void computeCross() throws FileNotFoundException {
        PrintStream psX = new PrintStream(new File("ReliabilityXLatency.txt"));
        for (MessageRecord rec : msgInfo.values()) {
            psX.println(rec.getReliability() + " " + rec.getLatency());
        }
        psX.close();
    }

    /**
     * Exactly one argument is required, otherwise usage is printed and the process exits with
     * status 1. generateResults can still throw FileNotFoundException if an output file cannot be
     * opened.
     */
    public static void main(String[] args) throws FileNotFoundException {
        if (args.length != 1) {
            System.err.println("Usage: java " + LogProcessor.class.getCanonicalName() + " <input file>");
            System.exit(1);
        }
        LogProcessor lp = new LogProcessor(new File(args[0]));
        lp.readLog();
        lp.generateResults();
    }

    /**
     * Inner class holding one message's creation and deliveries. Latency and reliability stay 0
     * until the compute methods set them.
     */
    private class MessageRecord {
        private final String msgID;
        private long sentTimestamp;
        private List<Long> receivedTimestamps;
        private String senderNode;
        private List<String> receivedNodes;
        private long latency;
        private float reliability;

        /**
         * A sent time of -1 and a null sender mark a message whose creation line has not been read
         * yet.
         */
        public MessageRecord(String msgID) {
            this.msgID = msgID;
            this.sentTimestamp = -1;
            this.receivedTimestamps = new ArrayList<>();
            this.senderNode = null;
            this.receivedNodes = new ArrayList<>();
        }

        public MessageRecord(String msgID, String sender, long creationTime) {
            this(msgID);
            setSenderNode(sender);
            setSentTimestamp(creationTime);
        }

        public long getSentTimestamp() {
            return sentTimestamp;
        }

        public void setSentTimestamp(long sentTimestamp) {
            this.sentTimestamp = sentTimestamp;
        }

        /**
         * Sorts the stored list in place on every call and returns that list itself. After a call,
         * index i no longer necessarily pairs with index i of receivedNodes.
         */
        public List<Long> getReceivedTimestamps() {
            Collections.sort(receivedTimestamps);
            return receivedTimestamps;
        }

        /**
         * Unlike registerMessageDelivery, this adds to the timestamp list only.
         */
        public void addReceivedTimestamp(long timestamp) {
            this.receivedTimestamps.add(timestamp);
        }

        public String getSenderNode() {
            return senderNode;
        }

        public void setSenderNode(String senderNode) {
            this.senderNode = senderNode;
        }

        public List<String> getReceivedNodes() {
            return receivedNodes;
        }

        /**
         * Adds to the node list only; the timestamp list is left unchanged.
         */
        public void addReceivedNode(String receiver) {
            this.receivedNodes.add(receiver);
        }

        public String getMsgID() {
            return msgID;
        }


        /**
         * Adds both halves of a delivery together and keeps duplicates, so each list's size equals
         * the number of delivery lines.
         */
        public void registerMessageDelivery(String node, long timestamp) {
            this.receivedNodes.add(node);
            this.receivedTimestamps.add(timestamp);
        }

        public long getLatency() {
            return latency;
        }

        public void setLatency(long latency) {
            this.latency = latency;
        }

        public float getReliability() {
            return reliability;
        }

        public void setReliability(float reliability) {
            this.reliability = reliability;
        }
        @Override
        public String toString() {
            // Multi-line form with every field, including the computed latency and reliability.
            return "MessageRecord{" +
                    "msgID='" + msgID +
                    ",\nsentTimestamp=" + sentTimestamp +
                    ",\nreceivedTimestamps=" + receivedTimestamps +
                    ",\nsenderNode='" + senderNode +
                    ",\nreceivedNodes=" + receivedNodes +
                    ",\nlatency=" + latency +
                    ",\nreliability=" + reliability +
                    '}';
        }
    }
}

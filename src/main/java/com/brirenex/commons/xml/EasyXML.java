/*
 * Converts objects to indented XML text and reads such text back into objects, using annotations
 * on getters and a table of class mappings. On writing, toString builds a DOM document and
 * writeBean walks the mapped properties of each object, handing each value to writeValue, which
 * writes it as text, map entries, item elements or a nested bean. On reading, toObject parses the
 * text, and readBean fills an object in a fixed order: parent properties, attributes, grouped
 * child elements, then defaults, with readValue turning each element back into a value. The
 * mapping tables filled by addMapping and the property cache are shared by both directions, so
 * mappings must be added before any document that uses them is written or read.
 */
package com.brirenex.commons.xml;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps bean objects to XML and back, driven by annotations on the getters.
 *
 * <ul>
 * <li>The root element is named by the class mapping of the object's class, or else by its full
 * class name.</li>
 * <li>A property is written when its getter carries {@link MapToAttribute}, {@link MapToElement}
 * or {@link MapTo}, when the object ({@link EasyXMLMapping}) names a mapping for it, or, in a
 * class marked {@link MapByDefault}, when it has a getter and a setter and no {@link MapToNone}
 * (simple values then become attributes, others elements).</li>
 * <li>Simple values (strings, numbers, booleans, characters, enums, dates) are written as text;
 * a bean as an element holding its own mapped properties; a collection with
 * {@link Mapping#Element} as one element per item, with {@link Mapping#WrappedElement} as one
 * element holding an {@code item} element per item; a map as {@code entry} elements with a
 * {@code key} attribute and a {@code value} element.</li>
 * <li>A value whose class is not the declared type of its place carries a {@code class}
 * attribute: the element name of its class mapping, or its full class name.</li>
 * <li>Properties are written in {@link Order} order, then by name. A value equal to its
 * {@link DefaultValue} or {@link DefaultIntValue} is left out, and restored when read.</li>
 * <li>When read, a {@link ParentProperty} is set to the nearest enclosing object of its type,
 * names listed in {@link Unused} are skipped, and {@link EasyXMLInittable#easyXMLisDone()} is
 * called once an object is complete.</li>
 * </ul>
 * Classes with a mapping that names a bean are created as that (prototype) bean.
 */
public class EasyXML implements BeanFactoryAware {

    private static final Log log = LogFactory.getLog(EasyXML.class);

    /**
     * Attribute takes effect only for a simple value; any other value under Attribute is written
     * as an element. WrappedElement differs from Element only for collection and array properties.
     */
    public enum Mapping { Attribute, Element, WrappedElement }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MapToAttribute {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MapToElement {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MapToNone {
    }

    /**
     * When a getter carries more than one of MapTo, MapToAttribute and MapToElement, MapTo wins,
     * then MapToAttribute, then MapToElement.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MapTo {
        Mapping value();
    }

    /**
     * Every read-write property of the class is mapped unless marked otherwise.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @Inherited
    public @interface MapByDefault {
    }

    /**
     * Position of the property among those of its object; lower first.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Order {
        /**
         * Properties without this annotation get Integer.MAX_VALUE, so every ordered property
         * comes before them.
         */
        int value();
    }

    /**
     * The property holds the enclosing object; it is not written and is set when read.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface ParentProperty {
    }

    /**
     * Attribute and element names that older documents may hold and that are skipped when read.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Unused {
        /**
         * These names are collected from the class and all its superclasses, and they apply to
         * attributes and child elements alike.
         */
        String[] value() default {};
    }

    /**
     * Compared with the text form of the value: with DefaultValue("true") on a boolean getter, a
     * true value is left out, and a document without it sets true again.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface DefaultValue {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface DefaultIntValue {
        /**
         * Turned into text with String.valueOf, so DefaultIntValue(0) on an int getter leaves 0
         * out and restores it as 0.
         */
        int value();
    }

    public static final String CLASS_ATTRIBUTE = "class";
    public static final String ITEM_ELEMENT = "item";
    public static final String ENTRY_ELEMENT = "entry";
    public static final String KEY_ATTRIBUTE = "key";
    public static final String VALUE_ELEMENT = "value";
    /**
     * An element with null="true" is read as null; a null property is simply left out, while a
     * null item of a collection gets such an element.
     */
    public static final String NULL_ATTRIBUTE = "null";

    /**
     * Keyed by element name and used when reading a class attribute or the root element name; a
     * later mapping with the same element name replaces the earlier one here.
     */
    private final Map<String, ClassMapping> mappingsByElement = new ConcurrentHashMap<String, ClassMapping>();
    /**
     * Keyed by full class name and used when writing element names and class attributes, and when
     * choosing a bean to create on reading.
     */
    private final Map<String, ClassMapping> mappingsByClass = new ConcurrentHashMap<String, ClassMapping>();
    /**
     * Filled lazily by getProps; two threads may introspect the same class at once, and the last
     * result stored is kept.
     */
    private final Map<Class<?>, List<Prop>> propertyCache = new ConcurrentHashMap<Class<?>, List<Prop>>();
    /**
     * Stays null until set; then mapped bean names are ignored and objects are made by their
     * no-argument constructors.
     */
    private BeanFactory beanFactory;

    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    /**
     * Names the element of a class and, optionally, the bean that makes its instances.
     */
    public void addMapping(ClassMapping mapping) {
        // ConcurrentHashMap refuses null keys, so a mapping without an element name or class name
        // throws here.
        mappingsByElement.put(mapping.getElementName(), mapping);
        mappingsByClass.put(mapping.getFullClassName(), mapping);
    }

    /**
     * Adds to the mappings already held; earlier ones are not cleared.
     */
    public void setClassMappings(List<ClassMapping> mappings) {
        for (ClassMapping mapping : mappings) {
            addMapping(mapping);
        }
    }

    // ---------------------------------------------------------------- writing

    public String toString(Object object) {
        Document doc = newDocument();
        Element root = doc.createElement(elementName(object.getClass()));
        doc.appendChild(root);
        // The path set compares by identity, so two distinct but equal objects are both written in
        // full.
        writeBean(doc, root, object, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets two-space indentation on transformers that understand this key; others may
            // ignore it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("cannot write XML of " + object.getClass().getName(), e);
        }
    }

    public byte[] toBytes(Object object) {
        // The bytes use the same UTF-8 encoding that the transformer declares in the XML header.
        return toString(object).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Without a mapping the full class name becomes the element name, so the reader can load it
     * with Class.forName.
     */
    private String elementName(Class<?> cls) {
        ClassMapping mapping = mappingsByClass.get(cls.getName());
        return mapping != null ? mapping.getElementName() : cls.getName();
    }

    private void writeBean(Document doc, Element element, Object bean, Set<Object> path) {
        // An object that is already being written higher up the path leaves its element empty
        // instead of recursing forever.
        if (!path.add(bean)) {
            return;
        }
        for (Prop prop : getProps(bean.getClass())) {
            Mapping mapping = prop.mapping(bean);
            if (mapping == null) {
                continue;
            }
            Object value;
            try {
                value = prop.read.invoke(bean);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read property " + prop.name + " of " + bean.getClass().getName(), e);
            }
            // A left-out default is put back by readBean, while a left-out null keeps whatever
            // value the new object was constructed with.
            if (value == null || prop.isDefault(value)) {
                continue;
            }
            if (mapping == Mapping.Attribute && isSimple(value.getClass())) {
                element.setAttribute(prop.name, toText(value));
            } else if (value instanceof Collection || value.getClass().isArray()) {
                // For a List<Foo> property the item type is Foo, so items of exactly class Foo get
                // no class attribute.
                Type itemType = itemType(prop.type);
                if (mapping == Mapping.WrappedElement) {
                    Element wrapper = doc.createElement(prop.name);
                    element.appendChild(wrapper);
                    for (Object item : items(value)) {
                        writeValue(doc, wrapper, ITEM_ELEMENT, item, itemType, path);
                    }
                } else {
                    // Each item becomes a sibling element named after the property; readBean later
                    // groups repeated same-named children back into one collection.
                    for (Object item : items(value)) {
                        writeValue(doc, element, prop.name, item, itemType, path);
                    }
                }
            } else {
                writeValue(doc, element, prop.name, value, prop.type, path);
            }
        }
        // Removing the object again lets one object referenced from two unrelated places be
        // written in full at both.
        path.remove(bean);
    }

    private void writeValue(Document doc, Element parent, String name, Object value, Type declared, Set<Object> path) {
        Element element = doc.createElement(name);
        parent.appendChild(element);
        if (value == null) {
            element.setAttribute(NULL_ATTRIBUTE, "true");
            return;
        }
        Class<?> cls = value.getClass();
        // A class attribute is added only when the runtime class differs from the declared one,
        // except for the boxed form of a declared primitive: a declared int holding an Integer
        // gets none, while a List<String> place holding an ArrayList gets
        // class="java.util.ArrayList".
        if (cls != rawClass(declared) && !(cls.isPrimitive() || isBoxOf(cls, rawClass(declared)))) {
            element.setAttribute(CLASS_ATTRIBUTE, classRef(value));
        }
        if (isSimple(cls)) {
            element.setTextContent(toText(value));
        } else if (value instanceof Map) {
            // Key and value types come from a Map<K,V> declaration; otherwise both are Object.
            Type[] kv = mapTypes(declared);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Element entryElement = doc.createElement(ENTRY_ELEMENT);
                element.appendChild(entryElement);
                // An entry without a key attribute is read back with a null key.
                if (entry.getKey() != null) {
                    entryElement.setAttribute(KEY_ATTRIBUTE, toText(entry.getKey()));
                }
                // An entry without a value element is read back with a null value.
                if (entry.getValue() != null) {
                    writeValue(doc, entryElement, VALUE_ELEMENT, entry.getValue(), kv[1], path);
                }
            }
        } else if (value instanceof Collection || cls.isArray()) {
            Type itemType = itemType(declared);
            for (Object item : items(value)) {
                writeValue(doc, element, ITEM_ELEMENT, item, itemType, path);
            }
        } else {
            writeBean(doc, element, value, path);
        }
    }

    private String classRef(Object value) {
        // Enum constants with bodies are anonymous subclasses, so the declaring enum's name is
        // written to name the enum type itself.
        if (value instanceof Enum && value.getClass().isAnonymousClass()) {
            return ((Enum<?>) value).getDeclaringClass().getName();
        }
        return elementName(value.getClass());
    }

    /**
     * Arrays are copied into a list; Array.get boxes the items of primitive arrays.
     */
    private static Iterable<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        int n = Array.getLength(value);
        List<Object> list = new ArrayList<Object>(n);
        for (int i = 0; i < n; i++) {
            list.add(Array.get(value, i));
        }
        return list;
    }

    // ---------------------------------------------------------------- reading

    public Object toObject(String xml) {
        // The text is encoded as UTF-8, which matches a document with no encoding declaration or
        // one declaring UTF-8.
        return toObject(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
    }

    /**
     * Reads the document into the given object instead of a new one.
     */
    public Object toObject(String xml, Object root) {
        return toObject(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), root);
    }

    public Object toObject(InputStream in) {
        return toObject(in, null);
    }

    private Object toObject(InputStream in, Object root) {
        Document doc;
        try {
            doc = newBuilder().parse(in);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot parse XML", e);
        }
        Element element = doc.getDocumentElement();
        // The root is resolved against an Object place, so an unmapped root class must have mapped
        // properties; a collection or map class is refused there.
        Object bean = root != null ? root : newInstance(classFor(element.getTagName(), Object.class));
        // The stack of objects being read, innermost last; readBean pushes and pops it to find
        // parent properties.
        List<Object> ancestors = new ArrayList<Object>();
        readBean(element, bean, ancestors);
        return bean;
    }

    /**
     * Fills the object in four passes; the order matters because parent properties are set before
     * any nested object is read and defaults only fill what neither attributes nor elements
     * supplied.
     */
    private void readBean(Element element, Object bean, List<Object> ancestors) {
        Class<?> cls = bean.getClass();
        List<Prop> props = getProps(cls);
        Map<String, Prop> byName = new LinkedHashMap<String, Prop>();
        for (Prop prop : props) {
            byName.put(prop.name, prop);
        }
        Set<String> unused = unusedNames(cls);

        for (Prop prop : props) {
            if (prop.parent && prop.write != null) {
                for (int i = ancestors.size() - 1; i >= 0; i--) {
                    // Walks from the innermost ancestor outward: for a Column read inside a Table
                    // inside a Domain, a parent getter typed Table receives the Table. The object
                    // itself is not yet on the stack, so it never becomes its own parent.
                    if (prop.rawType.isInstance(ancestors.get(i))) {
                        set(bean, prop, ancestors.get(i));
                        break;
                    }
                }
            }
        }

        // Pushed only now so that nested objects read below see this one as their nearest
        // ancestor.
        ancestors.add(bean);
        // Names found in attributes or elements; the defaults pass skips them.
        Set<String> seen = new HashSet<String>();
        // attributes, in property order
        for (Prop prop : props) {
            // Attributes are looked up by property name regardless of the property's mapping, and
            // attributes naming no property are passed over without a log entry.
            Attr attr = element.getAttributeNode(prop.name);
            if (attr == null || unused.contains(prop.name)) {
                continue;
            }
            seen.add(prop.name);
            // Parent properties are never set from an attribute; other properties without a setter
            // are only logged.
            if (prop.write != null || prop.parent) {
                if (!prop.parent) {
                    set(bean, prop, fromText(attr.getValue(), prop.rawType));
                }
            } else {
                log.debug("no setter for attribute " + prop.name + " of " + cls.getName());
            }
        }
        // child elements, in document order; repeated elements of one property are its items
        Map<String, List<Element>> children = new LinkedHashMap<String, List<Element>>();
        // Groups child elements by tag name, keeping the order in which each name first appears.
        for (Element child : childElements(element)) {
            List<Element> list = children.get(child.getTagName());
            if (list == null) {
                list = new ArrayList<Element>();
                children.put(child.getTagName(), list);
            }
            list.add(child);
        }
        for (Map.Entry<String, List<Element>> entry : children.entrySet()) {
            String name = entry.getKey();
            Prop prop = byName.get(name);
            // Unused names are checked before the property lookup so that they are skipped without
            // a log entry.
            if (unused.contains(name)) {
                continue;
            }
            // Elements for parent properties are ignored, since those are set from the ancestors.
            if (prop == null || prop.parent) {
                log.debug("no property for element " + name + " of " + cls.getName());
                continue;
            }
            seen.add(name);
            List<Element> elements = entry.getValue();
            Object value;
            // Accepts both collection forms: <tags>a</tags><tags>b</tags> gives the items a and b,
            // while a single <tags> holding only item elements and no class attribute is read
            // whole by readValue. A single <tags>a</tags> has no children, so it gives a one-item
            // collection.
            if (isMulti(prop.rawType) && prop.mapping(bean) != Mapping.WrappedElement
                    && !(elements.size() == 1 && hasOnlyItems(elements.get(0)))) {
                List<Object> items = new ArrayList<Object>();
                for (Element e : elements) {
                    items.add(readValue(e, itemType(prop.type), ancestors));
                }
                value = toContainer(items, prop.type);
            } else {
                // For a property that is not a collection or array, only the first element of its
                // name is read.
                value = readValue(elements.get(0), prop.type, ancestors);
            }
            assign(bean, prop, value);
        }
        // defaults of properties left out
        for (Prop prop : props) {
            // Only properties with a setter and a default are set here; other left-out properties
            // keep their constructed values.
            if (!seen.contains(prop.name) && prop.write != null && prop.defaultText() != null) {
                set(bean, prop, fromText(prop.defaultText(), prop.rawType));
            }
        }
        // Popped before easyXMLisDone, and after every nested object has been read and completed,
        // so completion runs from the innermost objects outward.
        ancestors.remove(ancestors.size() - 1);
        if (bean instanceof EasyXMLInittable) {
            ((EasyXMLInittable) bean).easyXMLisDone();
        }
    }

    private static boolean isMulti(Class<?> cls) {
        return Collection.class.isAssignableFrom(cls) || cls.isArray();
    }

    /**
     * False for an element with no children or with a class attribute, so such an element is
     * treated as one item.
     */
    private static boolean hasOnlyItems(Element element) {
        List<Element> children = childElements(element);
        if (children.isEmpty() || element.hasAttribute(CLASS_ATTRIBUTE)) {
            return false;
        }
        for (Element child : children) {
            if (!ITEM_ELEMENT.equals(child.getTagName())) {
                return false;
            }
        }
        return true;
    }

    private Object readValue(Element element, Type declared, List<Object> ancestors) {
        // A null attribute wins over any class attribute or content.
        if ("true".equals(element.getAttribute(NULL_ATTRIBUTE))) {
            return null;
        }
        Class<?> cls = element.hasAttribute(CLASS_ATTRIBUTE) ? classFor(element.getAttribute(CLASS_ATTRIBUTE), declared) : rawClass(declared);
        // Without a more specific type the content is text: the items of a raw List without class
        // attributes are read as strings.
        if (cls == null || cls == Object.class) {
            cls = String.class;
        }
        if (isSimple(cls)) {
            return fromText(element.getTextContent(), cls);
        }
        if (Map.class.isAssignableFrom(cls)) {
            Type[] kv = mapTypes(declared);
            Map<Object, Object> map = newMap(cls);
            for (Element entry : childElements(element)) {
                // Keys are converted from text, so a key type that is not simple makes fromText
                // throw.
                Object key = entry.hasAttribute(KEY_ATTRIBUTE) ? fromText(entry.getAttribute(KEY_ATTRIBUTE), keyClass(kv[0])) : null;
                Object value = null;
                // Only the last child of an entry is kept as its value.
                for (Element valueElement : childElements(entry)) {
                    value = readValue(valueElement, kv[1], ancestors);
                }
                map.put(key, value);
            }
            return map;
        }
        if (isMulti(cls)) {
            // A class attribute naming a different class decides the container: a declared List
            // with class="java.util.LinkedList" gives a LinkedList.
            Type container = cls != rawClass(declared) ? cls : declared;
            // The declared type supplies the item type unless it yields Object; a declared Object
            // holding class="[Ljava.lang.String;" then takes String from the array class.
            Type itemType = itemType(declared) == Object.class ? itemType(container) : itemType(declared);
            List<Object> items = new ArrayList<Object>();
            for (Element item : childElements(element)) {
                items.add(readValue(item, itemType, ancestors));
            }
            return toContainer(items, container);
        }
        Object bean = newInstance(cls);
        readBean(element, bean, ancestors);
        return bean;
    }

    /**
     * Keys of raw maps or Object-typed keys are read as strings.
     */
    private static Class<?> keyClass(Type type) {
        Class<?> cls = rawClass(type);
        return cls == null || cls == Object.class ? String.class : cls;
    }

    private Object toContainer(List<Object> items, Type declared) {
        Class<?> cls = rawClass(declared);
        if (cls != null && cls.isArray()) {
            // Array.set unboxes items into primitive arrays, so a declared int[] receives the
            // Integer items as ints.
            Object array = Array.newInstance(cls.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, items.get(i));
            }
            return array;
        }
        Collection<Object> collection = newCollection(cls);
        collection.addAll(items);
        return collection;
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Class<?> cls) {
        // A concrete class is created through its no-argument constructor; when that fails, or for
        // an interface or abstract class, a general collection is chosen: SortedSet gives TreeSet,
        // other sets LinkedHashSet, Queue LinkedList, and anything else ArrayList, so a declared
        // Set<String> keeps document order.
        if (cls != null && !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
            try {
                return (Collection<Object>) cls.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // fall back to a general collection of the kind
            }
        }
        if (cls != null && SortedSet.class.isAssignableFrom(cls)) {
            return new TreeSet<Object>();
        }
        if (cls != null && Set.class.isAssignableFrom(cls)) {
            return new LinkedHashSet<Object>();
        }
        if (cls != null && java.util.Queue.class.isAssignableFrom(cls)) {
            return new LinkedList<Object>();
        }
        return new ArrayList<Object>();
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> newMap(Class<?> cls) {
        // Same approach as newCollection: a concrete map class is created directly, otherwise
        // SortedMap gives TreeMap and anything else LinkedHashMap.
        if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
            try {
                return (Map<Object, Object>) cls.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // fall back to a general map of the kind
            }
        }
        return SortedMap.class.isAssignableFrom(cls) ? new TreeMap<Object, Object>() : new LinkedHashMap<Object, Object>();
    }

    /**
     * Sets the property; a collection or map without setter is filled in place.
     */
    @SuppressWarnings("unchecked")
    private void assign(Object bean, Prop prop, Object value) {
        // With no setter, a collection or map returned by the getter is cleared and refilled, so
        // the object keeps its own instance.
        if (prop.write != null) {
            set(bean, prop, value);
            return;
        }
        try {
            Object current = prop.read.invoke(bean);
            if (current instanceof Collection && value instanceof Collection) {
                ((Collection<Object>) current).clear();
                ((Collection<Object>) current).addAll((Collection<Object>) value);
            } else if (current instanceof Map && value instanceof Map) {
                ((Map<Object, Object>) current).clear();
                ((Map<Object, Object>) current).putAll((Map<Object, Object>) value);
            } else {
                log.debug("no setter for element " + prop.name + " of " + bean.getClass().getName());
            }
        } catch (UnsupportedOperationException e) {
            // An unmodifiable collection or map returned by the getter throws
            // UnsupportedOperationException on clear; the property is then left as it was.
            log.debug("read-only property " + prop.name + " of " + bean.getClass().getName());
        } catch (Exception e) {
            throw new IllegalStateException("cannot fill property " + prop.name + " of " + bean.getClass().getName(), e);
        }
    }

    private static void set(Object bean, Prop prop, Object value) {
        // A null for a primitive is skipped, so <count null="true"/> leaves an int count at its
        // constructed value.
        if (value == null && prop.rawType.isPrimitive()) {
            return;
        }
        try {
            prop.write.invoke(bean, value);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set property " + prop.name + " of " + bean.getClass().getName(), e);
        }
    }

    /**
     * The mapped class of the name, or else the class of that full name when it is one the writer
     * names: a simple value, a collection or map of the place's declared kind, or a class with
     * mapped properties. Any other class is refused before it is initialized.
     */
    private Class<?> classFor(String ref, Type declared) {
        // Element names from the mappings are tried first; any other reference is taken as a full
        // class name.
        ClassMapping mapping = mappingsByElement.get(ref);
        String className = mapping != null ? mapping.getFullClassName() : ref;
        Class<?> cls;
        try {
            // Loaded with initialize set to false, so no static initializer runs before the checks
            // below.
            cls = Class.forName(className, false, classLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class mapped to element '" + ref + "'", e);
        }
        Class<?> place = rawClass(declared);
        // An unmapped class is allowed when it is simple, has mapped properties, or is a
        // collection or map fitting a declared place other than Object:
        // class="java.util.ArrayList" passes in a List<String> place but is refused in an Object
        // place.
        if (mapping == null && !isSimple(cls) && !isMappedBean(cls) && !(place != Object.class && place.isAssignableFrom(cls)
                && (isMulti(cls) || Map.class.isAssignableFrom(cls)))) {
            throw new IllegalArgumentException("no class mapped to element '" + ref + "'");
        }
        return cls;
    }

    private static boolean isMappedBean(Class<?> cls) {
        // True when the class implements EasyXMLMapping, or when it or any superclass carries
        // MapByDefault or declares a method with MapToAttribute, MapToElement or MapTo.
        if (EasyXMLMapping.class.isAssignableFrom(cls)) {
            return true;
        }
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(MapByDefault.class)) {
                return true;
            }
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(MapToAttribute.class) || m.isAnnotationPresent(MapToElement.class) || m.isAnnotationPresent(MapTo.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ClassLoader classLoader() {
        // The thread's context class loader is preferred, falling back to the loader of this
        // class.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : EasyXML.class.getClassLoader();
    }

    private Object newInstance(Class<?> cls) {
        ClassMapping mapping = mappingsByClass.get(cls.getName());
        // A prototype bean is used only when the class has a mapping naming a bean and a bean
        // factory has been set.
        if (mapping != null && mapping.getBeanName() != null && beanFactory != null) {
            return beanFactory.getBean(mapping.getBeanName());
        }
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            // Made accessible so that classes with a private no-argument constructor can be read
            // too.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create an instance of " + cls.getName(), e);
        }
    }

    /**
     * Walks the superclasses itself because Unused is not inherited, so a subclass also skips the
     * names listed on its parents.
     */
    private static Set<String> unusedNames(Class<?> cls) {
        Set<String> names = new HashSet<String>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            Unused unused = c.getAnnotation(Unused.class);
            if (unused != null) {
                names.addAll(Arrays.asList(unused.value()));
            }
        }
        return names;
    }

    // ---------------------------------------------------------------- properties

    private List<Prop> getProps(Class<?> cls) {
        // Introspects each class once and reuses the sorted result for every later read or write.
        List<Prop> props = propertyCache.get(cls);
        if (props == null) {
            props = introspect(cls);
            propertyCache.put(cls, props);
        }
        return props;
    }

    private static List<Prop> introspect(Class<?> cls) {
        BeanInfo info;
        try {
            // Stopping at Object keeps getClass from becoming a property; only properties with a
            // getter are kept.
            info = Introspector.getBeanInfo(cls, Object.class);
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("cannot read the properties of " + cls.getName(), e);
        }
        // MapByDefault is marked Inherited, so isAnnotationPresent also finds it on a superclass.
        boolean byDefault = cls.isAnnotationPresent(MapByDefault.class);
        List<Prop> props = new ArrayList<Prop>();
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            Method read = pd.getReadMethod();
            if (read == null) {
                continue;
            }
            Method write = pd.getWriteMethod();
            if (write != null) {
                // Made accessible so that public methods of non-public classes can still be
                // invoked.
                write.setAccessible(true);
            }
            read.setAccessible(true);
            props.add(new Prop(pd.getName(), cls, read, write, byDefault));
        }
        Collections.sort(props, new Comparator<Prop>() {
            public int compare(Prop a, Prop b) {
                // Compares instead of subtracting, so Integer.MAX_VALUE against a negative order
                // cannot overflow; equal orders fall back to the property name.
                return a.order != b.order ? (a.order < b.order ? -1 : 1) : a.name.compareTo(b.name);
            }
        });
        return props;
    }

    /**
     * A bean property with its mapping annotations, looked up on the getter and on the getters it
     * overrides.
     */
    private static class Prop {
        /**
         * Annotations are read once per property here, so mapping decisions on each write only
         * look at fields and the object's own EasyXMLMapping answer.
         */
        final String name;
        final Method read;
        final Method write;
        /**
         * The generic return type, used for item, key and value types; rawType is its erased
         * class.
         */
        final Type type;
        final Class<?> rawType;
        /**
         * The mapping chosen by annotations alone, or null when the getter has none.
         */
        final Mapping annotated;
        final boolean none;
        final boolean parent;
        final boolean byDefault;
        final int order;
        final DefaultValue defaultValue;
        final DefaultIntValue defaultIntValue;

        Prop(String name, Class<?> owner, Method read, Method write, boolean byDefault) {
            this.name = name;
            this.read = read;
            this.write = write;
            this.type = read.getGenericReturnType();
            this.rawType = read.getReturnType();
            this.byDefault = byDefault;
            this.none = annotation(owner, read, MapToNone.class) != null;
            this.parent = annotation(owner, read, ParentProperty.class) != null;
            MapTo mapTo = annotation(owner, read, MapTo.class);
            if (mapTo != null) {
                annotated = mapTo.value();
            } else if (annotation(owner, read, MapToAttribute.class) != null) {
                annotated = Mapping.Attribute;
            } else if (annotation(owner, read, MapToElement.class) != null) {
                annotated = Mapping.Element;
            } else {
                annotated = null;
            }
            Order o = annotation(owner, read, Order.class);
            this.order = o != null ? o.value() : Integer.MAX_VALUE;
            this.defaultValue = annotation(owner, read, DefaultValue.class);
            this.defaultIntValue = annotation(owner, read, DefaultIntValue.class);
        }

        Mapping mapping(Object bean) {
            // MapToNone and ParentProperty override everything, even a mapping named by the object
            // itself.
            if (parent || none) {
                return null;
            }
            // The object's own answer comes before the annotations, so it can map, remap or leave
            // unmapped a property per instance.
            if (bean instanceof EasyXMLMapping) {
                Mapping m = ((EasyXMLMapping) bean).getPropertyXMLMapping(name);
                if (m != null) {
                    return m;
                }
            }
            if (annotated != null) {
                return annotated;
            }
            // In a MapByDefault class a read-write property is mapped by its declared type: a
            // String name becomes an attribute, a List of columns an element per item.
            if (byDefault && write != null) {
                return isSimple(rawType) ? Mapping.Attribute : Mapping.Element;
            }
            return null;
        }

        /**
         * DefaultValue takes precedence when both annotations are present.
         */
        String defaultText() {
            if (defaultValue != null) {
                return defaultValue.value();
            }
            return defaultIntValue != null ? String.valueOf(defaultIntValue.value()) : null;
        }

        boolean isDefault(Object value) {
            String text = defaultText();
            // Compares text forms, so only simple values can match: with DefaultIntValue(10) a
            // Long 10 gives "10" and is left out too.
            return text != null && isSimple(value.getClass()) && text.equals(toText(value));
        }

        private static <A extends Annotation> A annotation(Class<?> owner, Method method, Class<A> type) {
            // Searches the getter itself, then the same-signature method declared on each class
            // from the owner up to Object and on the interfaces each of those classes lists
            // directly.
            A found = method.getAnnotation(type);
            if (found != null) {
                return found;
            }
            for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
                found = declared(c, method, type);
                if (found != null) {
                    return found;
                }
                for (Class<?> i : c.getInterfaces()) {
                    found = declared(i, method, type);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static <A extends Annotation> A declared(Class<?> c, Method method, Class<A> type) {
            try {
                // Only methods declared by that class or interface itself are found; inherited
                // ones are reached by the caller's walk.
                return c.getDeclaredMethod(method.getName(), method.getParameterTypes()).getAnnotation(type);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
    }

    // ---------------------------------------------------------------- values

    private static final Set<Class<?>> SIMPLE = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            String.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class, BigDecimal.class, BigInteger.class, java.util.Date.class,
            java.sql.Date.class, java.sql.Time.class, java.sql.Timestamp.class, Class.class));

    /**
     * Enum constants with bodies count as simple through their enum superclass; subclasses of the
     * listed classes other than the java.sql dates do not.
     */
    static boolean isSimple(Class<?> cls) {
        return cls.isPrimitive() || cls.isEnum() || (cls.getSuperclass() != null && cls.getSuperclass().isEnum())
                || SIMPLE.contains(cls);
    }

    private static boolean isBoxOf(Class<?> box, Class<?> primitive) {
        return primitive != null && primitive.isPrimitive() && box == boxed(primitive);
    }

    /**
     * Returns any non-primitive class unchanged, so fromText can pass every class through it.
     */
    private static Class<?> boxed(Class<?> primitive) {
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == char.class) return Character.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == short.class) return Short.class;
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        return primitive;
    }

    /**
     * Enums are written by constant name and classes by full name; a java.util.Date becomes its
     * epoch milliseconds, so new Date(0) gives "0", while the java.sql date types use the toString
     * forms their valueOf methods read back.
     */
    static String toText(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Class) {
            return ((Class<?>) value).getName();
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time
                || value instanceof java.sql.Timestamp)) {
            return String.valueOf(((java.util.Date) value).getTime());
        }
        return value.toString();
    }

    /**
     * Trims the text for every type except String, Object and Character; a Character takes the
     * first character and empty text gives null. Malformed numbers throw NumberFormatException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromText(String text, Class<?> cls) {
        if (text == null) {
            return null;
        }
        Class<?> c = boxed(cls);
        if (c == String.class || c == Object.class) return text;
        if (c == Boolean.class) return Boolean.valueOf(text.trim());
        if (c == Integer.class) return Integer.valueOf(text.trim());
        if (c == Long.class) return Long.valueOf(text.trim());
        if (c == Double.class) return Double.valueOf(text.trim());
        if (c == Float.class) return Float.valueOf(text.trim());
        if (c == Short.class) return Short.valueOf(text.trim());
        if (c == Byte.class) return Byte.valueOf(text.trim());
        if (c == Character.class) return text.isEmpty() ? null : text.charAt(0);
        if (c == BigDecimal.class) return new BigDecimal(text.trim());
        if (c == BigInteger.class) return new BigInteger(text.trim());
        if (c == java.sql.Date.class) return java.sql.Date.valueOf(text.trim());
        if (c == java.sql.Time.class) return java.sql.Time.valueOf(text.trim());
        if (c == java.sql.Timestamp.class) return java.sql.Timestamp.valueOf(text.trim());
        if (c == java.util.Date.class) return new java.util.Date(Long.parseLong(text.trim()));
        if (c == Class.class) {
            try {
                // Named classes are loaded without being initialized.
                return Class.forName(text.trim(), false, classLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("unknown class " + text, e);
            }
        }
        if (c.isEnum()) return Enum.valueOf((Class<Enum>) c, text.trim());
        if (c.getSuperclass() != null && c.getSuperclass().isEnum()) {
            return Enum.valueOf((Class<Enum>) c.getSuperclass(), text.trim());
        }
        throw new IllegalArgumentException("cannot read a " + cls.getName() + " from text");
    }

    /**
     * List<String> gives List and ? extends Foo gives Foo; type variables give Object, so a
     * generic array T[] gives Object[].
     */
    static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = rawClass(((GenericArrayType) type).getGenericComponentType());
            return component == null ? Object[].class : Array.newInstance(component, 0).getClass();
        }
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return upper.length > 0 ? rawClass(upper[0]) : Object.class;
        }
        return Object.class;
    }

    /**
     * Gives Foo for Set<Foo> and String for String[]; raw collections and two-argument types such
     * as maps give Object.
     */
    static Type itemType(Type type) {
        if (type instanceof Class && ((Class<?>) type).isArray()) {
            return ((Class<?>) type).getComponentType();
        }
        if (type instanceof GenericArrayType) {
            return ((GenericArrayType) type).getGenericComponentType();
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length == 1) {
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return Object.class;
    }

    /**
     * Anything other than a two-argument parameterized type gives Object for both key and value.
     */
    static Type[] mapTypes(Type type) {
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length == 2) {
            return ((ParameterizedType) type).getActualTypeArguments();
        }
        return new Type[]{Object.class, Object.class};
    }

    // ---------------------------------------------------------------- DOM

    private static List<Element> childElements(Element element) {
        // Keeps only element nodes, dropping text, whitespace and comments between them.
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace handling is off, so prefixed tag names are matched as written.
        factory.setNamespaceAware(false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Any document holding a DOCTYPE fails to parse; toObject reports this as an
        // IllegalArgumentException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    /**
     * Uses the same configured builder as reading; a configuration failure surfaces as an
     * IllegalStateException.
     */
    private static Document newDocument() {
        try {
            return newBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

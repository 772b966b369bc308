/*
 * Translates a rule held as a JDOM element tree into Java source text, accumulates it in
 * classContent and hands the result to the rule through setFunction. getFunction drives
 * everything: it collects each component targeted by a REFERENCE element as a method name, binds
 * PARAM and VAR names to generated references, writes the class header, compiles the top-level
 * ACTION, then compiles one body per collected method. Statement parsers recurse through the tree
 * and append to a caller-supplied StringBuilder. SQL and PSQL parsers split embedded commands into
 * command text plus a list of value expressions appended after it. Name lookups and error
 * reporting rely on state that getFunction sets first.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.filter.Filter;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * Subclasses implement the abstract SQL hooks used by parseSQL, parseSQLElement and
 * parseSQLFunction. This class reads sys for the JS manager, resources and API version but never
 * assigns it, so it must be set before compiling.
 */
public abstract class WFRRuleCompilerAb implements RulesConstants {
    /**
     * Maps each PARAM name, upper-cased and trimmed, to the reference text getFunction builds from
     * its position. Wherever a name is resolved, an entry here wins over one in variable.
     */
    protected Map<String, String> input;
    /**
     * Matches only Element nodes named exactly REFERENCE. getFunction uses it to find jump targets
     * anywhere under the top-level ACTION.
     */
    private static final Filter REFERENCE_FILTER;
    protected boolean developmentMode;
    /**
     * Counter behind getParamID. The constructor sets it to zero, so the first ID handed out is
     * PARAM1.
     */
    protected int parameterNum;
    /**
     * Counter behind getActivityID. It starts at zero, so the first ID is ACTIVITY1.
     */
    protected int activityNum = 0;
    /**
     * REALNAME that parseFunction expands into a multi-line block of its own. parseExpression
     * appends no terminator after a function with this name.
     */
    protected static final String EBF_CATCH = "ebfCatch";
    protected static final String EBF_SQLFIELD;
    protected WFRSystem sys;
    protected static final String EBF_SQLEOF;
    protected static final String EBF_SQLFIELD_CLOSE_RS;
    /**
     * Rule being compiled; getFunction sets it first. gerarMensagemErro reads its getNomeOriginal
     * value, so any parse error raised before getFunction has run cannot be reported.
     */
    protected Rule rule;
    /**
     * Accumulates the generated class text. getFunction appends to it and passes the whole text to
     * the rule, and parseAction writes here when given a null builder. Nothing in this class
     * clears it, so one instance holds the output of one rule.
     */
    protected StringBuilder classContent;
    /**
     * Maps each VAR name, upper-cased and trimmed, to the reference text built from its index.
     * getFunction fills it before compiling the top-level ACTION, so every statement parser can
     * resolve variables.
     */
    protected Map<String, String> variable;
    /**
     * Trimmed names of components targeted by REFERENCE elements, without duplicates, in the order
     * first met. Each name becomes a generated method, and parseAction and parseMethod end
     * straight-line code where one of these components starts.
     */
    protected List<String> methods;
    protected static final String EBF_SQLEOF_CLOSE_RS;
    protected static final String EBF_TRY;

    /**
     * Resolves a VARIABLE inside a PSQL DEFINE and adds its reference to values instead of writing
     * it out. An input of the same name wins over the variable. A name mapped to an empty
     * reference throws ERROR_RULE_INVALID_VARIABLE, and a name bound to neither adds null to the
     * list.
     */
    private void parseVariableForPSQL(final Element element, final List<String> values, final String indent) throws Exception {
        final String variableName;
        if ((variableName = this.getVariable(element.getAttribute("NAME").getValue())) != null && variableName.equals("")) {
            this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
        }
        final String inputName;
        final String reference = ((inputName = this.getInput(element.getAttribute("NAME").getValue())) == null) ? variableName : inputName;
        values.add(reference);
    }

    /**
     * Subclass hook for SQLCONSTANT operands. parseSQLElement and parseSQLFunction call it with
     * the current indent and SQL context, and it writes into the command builder.
     */
    protected abstract void parseSQLConstant(final Element p0, final String p1, final String p2, final StringBuilder p3) throws Exception;

    /**
     * Subclass hook that returns the operator for an SQLFUNCTION's REALNAME. Its isFunction result
     * chooses prefix or infix layout in parseSQLFunction, and its string form is what gets
     * written.
     */
    protected abstract RuleOperator getSqlFunctionOp(final Element p0, final String p1) throws Exception;

    /**
     * Emits the statements of an EXPRESSION. The DESCRIPTION becomes a comment block, and each
     * VARIABLE, CONSTANT, FUNCTION or CALLRULE child is compiled, prefixed by the RETURN reference
     * when one is set. A single newline follows all the children. Any other child name throws
     * ERROR_RULE_PARAMETER_NOT_FOUND.
     */
    public void parseExpression(final Element element, final String indent, final StringBuilder sb) throws Exception {
        this.insertComment(sb, element.getAttributeValue("DESCRIPTION"), indent);
        boolean skipTerminator = false;
        final List children;
        if ((children = element.getChildren()) != null && !children.isEmpty()) {
            final Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                final Element child = (Element) iterator.next();
                final String returnName;
                // RETURN is read from the EXPRESSION itself, not from the child, so with several
                // children each one gets the same target prefix. The target resolves to an input
                // before a variable of the same name.
                final boolean hasReturn = (returnName = element.getAttributeValue("RETURN")) != null && !returnName.equals("");
                if (hasReturn) {
                    final String variableName = this.getVariable(returnName);
                    final String inputName;
                    sb.append(indent).append(((inputName = this.getInput(returnName)) == null) ? variableName : inputName).append(a.a(""));
                }
                if ("VARIABLE".equals(child.getName())) {
                    this.parseVariable(child, indent, sb);
                }
                else if ("CONSTANT".equals(child.getName())) {
                    // A CONSTANT child is rejected with ERROR_CONSTANT_TYPE_NEEDS_ALLOCATION
                    // unless RETURN names a target. The error call throws, so parseConstant is
                    // only reached with a target.
                    if (!hasReturn) {
                        this.gerarMensagemErro(element, ExceptionMessage.ERROR_CONSTANT_TYPE_NEEDS_ALLOCATION);
                    }
                    this.parseConstant(child, indent, sb);
                }
                else if ("FUNCTION".equals(child.getName())) {
                    // Without a target the function is compiled as a statement, so parseFunction
                    // writes the indent itself. With a target, the indent was already written
                    // before the reference.
                    this.parseFunction(child, indent, sb, !hasReturn);
                    final String realName = child.getAttributeValue("REALNAME");
                    // An ebfCatch function writes its own complete block and closing line in
                    // parseFunction, so the terminator fragment below is suppressed after it. An
                    // empty REALNAME suppresses the terminator as well.
                    skipTerminator = ("".equals(realName) || EBF_CATCH.equals(realName));
                }
                else if ("CALLRULE".equals(child.getName())) {
                    // asStatement is false when RETURN was already written here, so parseCallRule
                    // neither repeats the indent nor adds a target of its own. endStatement true
                    // makes it write its own terminator and newline, which is why CALLRULE is
                    // excluded from the terminator below.
                    this.parseCallRule(child, indent, false, true, !hasReturn, sb);
                }
                else {
                    this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
                }
                if (!skipTerminator && !"CALLRULE".equals(child.getName())) {
                    sb.append(a.a(""));
                }
            }
        }
        this.appendNewLine(sb);
    }

    /**
     * Appends two spaces per level, so appendTab(2, sb) adds four spaces. A count of zero or less
     * adds nothing.
     */
    protected void appendTab(int count, final StringBuilder sb) {
        while (count > 0) {
            sb.append("  ");
            --count;
        }
    }

    /**
     * Pre-increments before building the text, so the first call after construction returns PARAM1
     * and the next PARAM2.
     */
    protected String getParamID() {
        return "PARAM" + ++this.parameterNum;
    }

    /**
     * Compiles an SQLFUNCTION into command text in sb. Variables, constants and functions go into
     * values with a marker in sb; SQL fields, SQL constants, nested SQL functions and rule calls
     * are written straight into sb. An empty PARAMS writes nothing at all, not even the operator.
     */
    public void parseSQLFunction(final Element element, final List<String> values, final String indent, final String sqlContext, final StringBuilder sb) throws Exception {
        final String realName = element.getAttributeValue("REALNAME");
        final List children;
        if ((children = element.getChild("PARAMS").getChildren()) != null && !children.isEmpty()) {
            final RuleOperator sqlFunctionOp;
            // Example with operands A, B and C. A function-style operator gives op, then A, B and
            // C separated by a single fragment. An infix operator gives A, fragment, op, fragment,
            // B, fragment, op, fragment, C. Both forms sit between the same opening and closing
            // fragments.
            if ((sqlFunctionOp = this.getSqlFunctionOp(element, realName)).isFunction()) {
                sb.append(sqlFunctionOp);
            }
            sb.append(a.a(""));
            final Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                final Element child = (Element) iterator.next();
                if (child != null && child.getName() != null) {
                    final String childName = child.getName();
                    if ("VARIABLE".equals(childName)) {
                        // The true flag makes the helper add one marker to sb for the value it
                        // puts into values, so markers and values stay in step.
                        this.parseVariableForSQL(child, values, null, indent, true, sb);
                    }
                    else if ("CONSTANT".equals(childName)) {
                        this.parseConstantForSQL(child, values, null, true, sb);
                    }
                    else if ("FUNCTION".equals(childName)) {
                        // The function text is built in a fresh builder so the whole expression
                        // lands in values as one entry. Because that builder starts empty,
                        // parseFunctionForSQL also writes exactly one marker into sb.
                        final StringBuilder functionText = new StringBuilder();
                        this.parseFunctionForSQL(child, functionText, values, indent, true, sb);
                        values.add(functionText.toString());
                    }
                    else if ("SQLFUNCTION".equals(childName)) {
                        this.parseSQLFunction(child, values, indent, sqlContext, sb);
                    }
                    else if ("SQLFIELD".equals(childName)) {
                        this.parseSQLField(child, sb);
                    }
                    else if ("SQLCONSTANT".equals(childName)) {
                        this.parseSQLConstant(child, indent, sqlContext, sb);
                    }
                    else if ("CALLRULE".equals(childName)) {
                        // A rule call here is compiled as inline Java (asParameter true) directly
                        // into the command text. parseSQLElement, by contrast, routes CALLRULE
                        // through parseCallRuleForSQL into values.
                        this.parseCallRule(child, "", true, false, false, sb);
                    }
                    else {
                        this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
                    }
                    // Separators go only between operands, never after the last one.
                    if (iterator.hasNext()) {
                        if (sqlFunctionOp.isFunction()) {
                            sb.append(a.a(""));
                        }
                        else {
                            sb.append(a.a("")).append(sqlFunctionOp).append(a.a(""));
                        }
                    }
                }
            }
            sb.append(a.a(""));
        }
    }

    /**
     * Compiles a WHILE element into four parts. First comes its DESCRIPTION comment, then opening
     * text whose condition is the first child of CONDITION. The ACTION body follows, indented two
     * more spaces, and a closing line ends it at the original indent. An empty CONDITION leaves
     * the condition slot empty; a missing CONDITION throws ERROR_RULE_LOOP_INVALID_DECISION.
     */
    public void parseLoop(final Element element, final String indent, final StringBuilder sb) throws Exception {
        this.insertComment(sb, element.getAttributeValue("DESCRIPTION"), indent);
        final Element condition = element.getChild("CONDITION");
        sb.append(indent).append(a.a(""));
        if (condition != null) {
            final List conditionChildren;
            if (!(conditionChildren = condition.getChildren()).isEmpty()) {
                final Element first = (Element) conditionChildren.get(0);
                if ("FUNCTION".equals(first.getName())) {
                    this.parseFunction(first, indent, sb, false);
                }
                else if ("VARIABLE".equals(first.getName())) {
                    this.parseVariable(first, indent, sb);
                }
                else if ("CONSTANT".equals(first.getName())) {
                    this.parseConstant(first, indent, sb);
                }
                else if ("CALLRULE".equals(first.getName())) {
                    // A rule call inside the condition is an inline value, so it gets no indent,
                    // no terminator and no newline.
                    this.parseCallRule(first, "", true, false, false, sb);
                }
                else {
                    this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
                }
            }
        }
        else {
            this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_LOOP_INVALID_DECISION);
        }
        sb.append(a.a(""));
        this.appendNewLine(sb);
        sb.append(indent);
        this.appendTab(sb);
        sb.append(a.a(""));
        this.appendNewLine(sb);
        Element action;
        if ((action = element.getChild("ACTION")) != null) {
            // The loop body is compiled at indent plus two spaces. A WHILE without ACTION still
            // gets its opening and closing text, with nothing between them.
            this.parseAction(action, indent + "  ", sb);
        }
        sb.append(indent).append(a.a(""));
        this.appendNewLine(sb);
    }

    /**
     * Writes the true branch only when IFTRUE has an ACTION child. The caller has already deepened
     * indent by two spaces, and one extra tab is written before the branch is compiled.
     */
    private void parseIfTrue(final Element element, final String indent, final StringBuilder sb) throws Exception {
        Element child;
        if ((child = element.getChild("IFTRUE")) != null && (child = child.getChild("ACTION")) != null) {
            sb.append(indent);
            this.appendTab(sb);
            this.parseAction(child, indent, sb);
        }
    }

    /**
     * Pre-increments like getParamID, so the first call returns ACTIVITY1.
     */
    protected String getActivityID() {
        return "ACTIVITY" + ++this.activityNum;
    }

    /**
     * Writes one line for a jump to the component named by COMPONENTNAME, ended by a newline.
     * parseAction and parseMethod use it both for REFERENCE elements and for reaching an element
     * that starts a collected method.
     */
    public void parseReference(final Element element, final String indent, final StringBuilder sb) throws Exception {
        sb.append(indent).append(a.a("")).append(element.getAttributeValue("COMPONENTNAME")).append(a.a(""));
        sb.append("\n");
    }

    /**
     * Renders a CONSTANT inside a PSQL DEFINE as Java text and adds it to values. A NULL attribute
     * of true, matched in any case by Boolean.valueOf, wins over the type. The TYPE, reduced
     * through RulesFunctions.reduceVariable, picks the wrapping: LOGICO chooses between two
     * fragments via Functions.stringToBoolean, and text-like types are escaped through
     * textToString. Any other type throws ERROR_RULE_INVALID_PARAMETER_TYPE.
     */
    private void parseConstantForPSQL(final Element element, final List<String> values) throws Exception {
        if (Boolean.valueOf(element.getAttributeValue("NULL"))) {
            values.add(a.a(""));
        }
        else {
            final String type = RulesFunctions.reduceVariable(element.getAttributeValue("TYPE"), true);
            String value = element.getValue();
            if ("INTEIRO".equals(type)) {
                values.add(a.a("") + value + a.a(""));
            }
            else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                // Number values are rewritten with replaceAll, whose first argument is a regular
                // expression, before they are wrapped. parseConstant and parseConstantForSQL apply
                // the same rewrite.
                value = value.replaceAll(a.a(""), a.a(""));
                values.add(a.a("") + value + a.a(""));
            }
            else if ("DATA".equals(type)) {
                values.add(a.a("") + value + a.a(""));
            }
            else if ("HORA".equals(type)) {
                values.add(a.a("") + value + a.a(""));
            }
            else if ("LOGICO".equals(type)) {
                if (Functions.stringToBoolean(value)) {
                    values.add(a.a(""));
                }
                else {
                    values.add(a.a(""));
                }
            }
            else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type) || "".equals(type) || "FORMULARIO".equals(type) || "".equals(type)) {
                values.add(a.a("") + this.textToString(value) + a.a(""));
            }
            else {
                this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
            }
        }
    }

    /**
     * Builds a generated method body by walking the siblings of element, from element itself to
     * the end of the parent's child list. Statement siblings are compiled as in parseAction. A
     * REFERENCE, or a later sibling that starts a collected method, is emitted through
     * parseReference. Reaching a method start ends the body, so those statements are compiled only
     * in that method's own body.
     */
    public String parseMethod(final Element element, final String indent) throws Exception {
        final StringBuilder sb = new StringBuilder();
        final List siblings = element.getParentElement().getChildren();
        int start = 0;
        final Iterator iterator = siblings.iterator();
        // Finds element's index among its siblings by walking the list. That index is the first
        // sibling compiled.
        while (iterator.hasNext()) {
            if (iterator.next().equals(element)) {
                break;
            }
            ++start;
        }
        boolean afterReference = false;
        for (int i = start; i < siblings.size(); ++i) {
            final Element sibling = (Element) siblings.get(i);
            final String name = sibling.getName();
            final String componentName = sibling.getAttributeValue("COMPONENTNAME");
            // The i > start test lets the method's own starting element, whose COMPONENTNAME is in
            // methods, be compiled as statements rather than turned into a reference to itself.
            final boolean isReference = (this.methods.contains(componentName) && i > start) || "REFERENCE".equals(name);
            if (isReference) {
                this.parseReference(sibling, indent, sb);
                // the start of another method ends this one
                if (this.methods.contains(componentName)) {
                    break;
                }
                // Set only after a REFERENCE whose COMPONENTNAME is not in methods. A RULERETURN
                // immediately after it is skipped, and every other statement clears the flag.
                afterReference = true;
            }
            else {
                if ("EXPRESSION".equals(name)) {
                    this.parseExpression(sibling, indent, sb);
                }
                else if ("DECISION".equals(name)) {
                    this.parseDecision(sibling, indent, sb);
                }
                else if ("WHILE".equals(name)) {
                    this.parseLoop(sibling, indent, sb);
                }
                else if ("ACTIVITY".equals(name)) {
                    this.parseActivity(sibling, indent, sb);
                }
                else if ("CALLRULE".equals(name)) {
                    this.parseCallRule(sibling, indent, false, true, true, sb);
                }
                else if ("RULERETURN".equals(name)) {
                    if (!afterReference) {
                        this.parseReturn(sibling, indent, sb);
                    }
                }
                else if ("REMARK".equals(name)) {
                    this.parseRemark(sibling, indent, sb);
                }
                else {
                    // Unknown element names throw ERROR_RULE_UNKNOWN_TYPE, reporting the sibling's
                    // own DESCRIPTION and COMPONENTNAME.
                    this.gerarMensagemErro(sibling, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
                }
                afterReference = false;
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same upper-casing and trimming as putInput, so " total" and "TOTAL" find the same
     * entry. Returns null for names that are not parameters.
     */
    protected String getInput(final String name) {
        return this.input.get(name.toUpperCase().trim());
    }

    /**
     * The REMARK's text content becomes a comment block through insertComment; blank text writes
     * nothing.
     */
    public void parseRemark(final Element element, final String indent, final StringBuilder sb) {
        this.insertComment(sb, element.getValue(), indent);
    }

    /**
     * Builds one expression listing each element's text, escaped through textToString and wrapped
     * in item fragments, with a separator only between items. For elements x and y the result is
     * opener, item x, separator, item y, closer. An empty list gives just the opener and closer.
     */
    private String getArray(final List<Element> elements) {
        String result = a.a("");
        for (int i = 0; i < elements.size(); ++i) {
            final Element element = elements.get(i);
            if (i != 0) {
                result = result + a.a("");
            }
            result = result + a.a("") + this.textToString(element.getValue()) + a.a("");
        }
        return result + a.a("");
    }

    /**
     * String form of appendTab: tab(2) returns four spaces, and zero or a negative count returns
     * an empty string.
     */
    protected String tab(int count) {
        String result = "";
        while (count > 0) {
            result += "  ";
            --count;
        }
        return result;
    }

    /**
     * Compiles the whole rule into classContent and stores the text with setFunction. Order
     * matters: methods must be collected before any statement is parsed, because parseAction and
     * parseMethod consult it to know where straight-line code stops. PARAM names are bound before
     * the header is written, and VAR names before ACTION is compiled, so every lookup in the body
     * resolves.
     */
    public void getFunction(final Rule rule, final String packageName, final String baseClassName) throws Exception {
        this.rule = rule;
        final Element root;
        // getDescendants walks the whole ACTION subtree, so references nested inside decisions and
        // loops also produce methods.
        final Iterator references = (root = rule.getRoot()).getChild("ACTION").getDescendants(REFERENCE_FILTER);
        while (references.hasNext()) {
            final Element reference = (Element) references.next();
            final String componentName;
            // Names are trimmed before the duplicate check, so references to " X" and "X" yield
            // one method. A REFERENCE without COMPONENTNAME adds nothing.
            if ((componentName = reference.getAttributeValue("COMPONENTNAME")) != null && !this.methods.contains(componentName.trim())) {
                this.methods.add(componentName.trim());
            }
        }
        final StringBuilder declarations = new StringBuilder();
        final Element declareReturn;
        // DECLARERETURN produces a declaration line, followed by one newline, only when its TYPE
        // attribute is non-blank.
        if ((declareReturn = root.getChild("DECLARERETURN")) != null && declareReturn.getAttributeValue("TYPE").trim().length() > 0) {
            declarations.append(a.a("")).append(declareReturn.getAttributeValue("TYPE")).append(a.a(""));
            this.appendNewLine(1, declarations);
        }
        final List params = root.getChildren("PARAM");
        // Each PARAM is bound by its text to a reference built from its zero-based position, so
        // the third PARAM gets index 2. Each also adds a declaration line indented two levels.
        for (int i = 0; i < params.size(); ++i) {
            final Element param = (Element) params.get(i);
            this.putInput(param.getValue(), a.a("") + i + a.a(""));
            this.appendTab(2, declarations);
            declarations.append(a.a("")).append(param.getAttributeValue("TYPE")).append(a.a(""));
            this.appendNewLine(declarations);
        }
        // VAR elements are read here, but they are bound to references only further down, where
        // their declarations are written.
        final List vars = root.getChildren("VAR");
        this.classContent.append(a.a("")).append(packageName).append(a.a(""));
        this.appendNewLine(2, this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(2, this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(2, this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(2, this.classContent);
        // The rule's description becomes a comment block with no indent, just before the class
        // opening text.
        this.insertComment(this.classContent, rule.getDescricao(), "");
        this.classContent.append(a.a("")).append(rule.getNome()).append(a.a("")).append(packageName).append(a.a("")).append(baseClassName).append(a.a(""));
        this.appendNewLine(2, this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a("")).append(rule.getNome()).append(a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(2, this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(2, this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a("")).append(rule.getNome());
        this.classContent.append(a.a(""));
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(2, this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(2, this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(2, this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a("")).append(this.getResources().getString(ExceptionMessage.INFO_DEFINE_RULENAME_VARS_PARAMS));
        this.appendNewLine(this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.classContent.append(declarations);
        this.appendTab(2, this.classContent);
        // The VAR and PARAM texts are listed through getArray in document order, so their
        // positions match the indexes used for the references.
        this.classContent.append(a.a("") + this.getArray(vars) + a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(2, this.classContent);
        this.classContent.append(a.a("") + this.getArray(params) + a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(2, this.classContent);
        // The rule's getNomeOriginal value is passed through Functions.stringToJava before it is
        // embedded.
        this.classContent.append(a.a("") + Functions.stringToJava(rule.getNomeOriginal()) + a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(2, this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        // The variable-mapping lines are written only when the rule has at least one VAR: a
        // localized heading, then one line per variable with its index and name.
        if (vars.size() > 0) {
            this.appendTab(this.classContent);
            this.classContent.append(a.a("")).append(this.getResources().getString(ExceptionMessage.INFO_COMPILER_VARIABLES_MAPPING)).append(a.a(""));
            this.appendNewLine(this.classContent);
            for (int j = 0; j < vars.size(); ++j) {
                final Element var = (Element) vars.get(j);
                this.appendTab(this.classContent);
                this.classContent.append(a.a("")).append(a.a("")).append(j).append(a.a("")).append(var.getValue());
                this.appendNewLine(this.classContent);
            }
        }
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        if (params.size() > 0) {
            // Each PARAM gets a line with its name followed by the localized
            // INFO_COMPILER_INPUT_EQUAL text, filled with its zero-based index.
            for (int k = 0; k < params.size(); ++k) {
                final Element param = (Element) params.get(k);
                this.appendTab(this.classContent);
                this.classContent.append(a.a("")).append(param.getValue()).append(a.a(""));
                this.classContent.append(this.getResources().getString(ExceptionMessage.INFO_COMPILER_INPUT_EQUAL, a.a("") + k + a.a("")));
                this.appendNewLine(this.classContent);
            }
        }
        Element header;
        // AUTHOR and DATE under HEADER are written trimmed, each only when its text is non-blank.
        if ((header = root.getChild("HEADER")) != null) {
            Element headerItem;
            String text;
            if ((headerItem = header.getChild("AUTHOR")) != null && (text = headerItem.getValue()) != null && text.trim().length() > 0) {
                this.appendTab(this.classContent);
                this.classContent.append(a.a("")).append(text.trim());
                this.appendNewLine(this.classContent);
            }
            if ((headerItem = header.getChild("DATE")) != null && (text = headerItem.getValue()) != null && text.trim().length() > 0) {
                this.appendTab(this.classContent);
                this.classContent.append(a.a("")).append(text.trim());
                this.appendNewLine(this.classContent);
            }
        }
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(2, this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(2, this.classContent);
        this.appendTab(2, this.classContent);
        // The number of VAR elements is embedded in the generated text.
        this.classContent.append(a.a("") + vars.size() + a.a(""));
        this.appendNewLine(2, this.classContent);
        this.appendTab(2, this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        this.appendTab(2, this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(this.classContent);
        if (vars.size() > 0) {
            this.appendNewLine(this.classContent);
            // Each VAR is bound to a reference from its zero-based index and gets a declaration
            // chosen by its reduced TYPE. TABELA has its own form. Any unrecognised type falls to
            // the last branch instead of throwing, unlike the constant parsers.
            for (int l = 0; l < vars.size(); ++l) {
                final Element var = (Element) vars.get(l);
                final String type = RulesFunctions.reduceVariable(var.getAttributeValue("TYPE"), true);
                final String reference = a.a("") + l + a.a("");
                this.putVariable(var.getValue(), reference);
                this.appendTab(2, this.classContent);
                if ("INTEIRO".equals(type)) {
                    this.classContent.append(reference).append(a.a(""));
                }
                else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                    this.classContent.append(reference).append(a.a(""));
                }
                else if ("DATA".equals(type)) {
                    this.classContent.append(reference).append(a.a(""));
                }
                else if ("HORA".equals(type)) {
                    this.classContent.append(reference).append(a.a(""));
                }
                else if ("LOGICO".equals(type)) {
                    this.classContent.append(reference).append(a.a(""));
                }
                else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type) || "".equals(type) || "FORMULARIO".equals(type) || "".equals(type)) {
                    this.classContent.append(reference).append(a.a(""));
                }
                else if ("TABELA".equals(type)) {
                    this.classContent.append(reference).append(a.a(""));
                }
                else {
                    this.classContent.append(reference).append(a.a(""));
                }
                this.classContent.append(a.a(""));
                // Newlines go between declarations but not after the last one; the unconditional
                // newline below ends the block.
                if (l < vars.size() - 1) {
                    this.appendNewLine(this.classContent);
                }
            }
        }
        this.appendNewLine(this.classContent);
        // A null builder makes parseAction append each statement straight to classContent at two
        // indent levels. It stops at the first REFERENCE or method start.
        this.parseAction(root.getChild("ACTION"), this.tab(2), null);
        this.appendNewLine(this.classContent);
        this.appendTab(this.classContent);
        this.classContent.append(a.a(""));
        this.appendNewLine(2, this.classContent);
        // One method per collected name, in collection order. parseMethod returns an empty body
        // when no element under ACTION carries exactly that COMPONENTNAME.
        for (final String methodName : this.methods) {
            this.appendTab(this.classContent);
            this.classContent.append(a.a("")).append(methodName).append(a.a(""));
            final String methodBody = this.parseMethod(root, methodName, this.tab(2));
            this.classContent.append(methodBody);
            this.appendTab(this.classContent);
            this.classContent.append(a.a(""));
            this.appendNewLine(2, this.classContent);
        }
        this.classContent.append(a.a(""));
        rule.setFunction(this.classContent.toString());
    }

    /**
     * Writes the false branch only when IFFALSE has an ACTION with at least one child; otherwise
     * nothing follows the text parseDecision already wrote. The branch statements are indented two
     * spaces past indent, and the closing text sits at indent.
     */
    private void parseIfFalse(final Element element, final String indent, final StringBuilder sb) throws Exception {
        Element child;
        if ((child = element.getChild("IFFALSE")) != null && (child = child.getChild("ACTION")) != null && child.getChildren().size() > 0) {
            sb.append(a.a(""));
            this.appendNewLine(sb);
            this.parseAction(child, indent + "  ", sb);
            this.appendNewLine(sb);
            sb.append(indent).append(a.a(""));
            this.appendNewLine(sb);
        }
    }

    /**
     * Compiles the one value-bearing child of an SQL operand. It tries CONSTANT, SQLCONSTANT,
     * VARIABLE, FUNCTION, SQLFUNCTION, CALLRULE and finally SQLFIELD, in that order, so when
     * several are present only the first in this order is used. Java-side values go into values
     * with a marker in sb; SQL constants, SQL functions and fields go straight into sb.
     */
    public void parseSQLElement(final Element element, final List<String> values, final String indent, final String sqlContext, final StringBuilder sb, final boolean fieldsForbidden) throws Exception {
        final Element constant = element.getChild("CONSTANT");
        final Element function = element.getChild("FUNCTION");
        final Element variableElement = element.getChild("VARIABLE");
        final Element sqlConstant = element.getChild("SQLCONSTANT");
        final Element sqlFunction = element.getChild("SQLFUNCTION");
        final Element sqlField = element.getChild("SQLFIELD");
        final Element callRule = element.getChild("CALLRULE");
        if (constant != null) {
            this.parseConstantForSQL(constant, values, null, true, sb);
        }
        else if (sqlConstant != null) {
            this.parseSQLConstant(sqlConstant, indent, sqlContext, sb);
        }
        else if (variableElement != null) {
            this.parseVariableForSQL(variableElement, values, null, indent, true, sb);
        }
        else if (function != null) {
            final StringBuilder functionText = new StringBuilder();
            this.parseFunctionForSQL(function, functionText, values, indent, true, sb);
            values.add(functionText.toString());
        }
        else if (sqlFunction != null) {
            this.parseSQLFunction(sqlFunction, values, indent, sqlContext, sb);
        }
        else if (callRule != null) {
            this.parseCallRuleForSQL(callRule, null, values, true, sb);
        }
        else if (fieldsForbidden || sqlField == null) {
            this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
        }
        else {
            this.parseSQLField(sqlField, sb);
        }
    }

    /**
     * Keys are upper-cased and trimmed, so lookups ignore case and surrounding spaces. A later
     * PARAM with an equivalent name replaces the earlier binding.
     */
    protected void putInput(final String name, final String reference) {
        this.input.put(name.toUpperCase().trim(), reference);
    }

    /**
     * Writes a FUNCTION as a Java expression. An ordinary function becomes its REALNAME followed
     * by its compiled parameters. The OPR names, matched ignoring case, become operator forms
     * built from fragments, and ebfCatch becomes a multi-line block. Parameters may be VARIABLE,
     * CONSTANT, nested FUNCTION or CALLRULE, each compiled inline. With asStatement the indent is
     * written first.
     */
    public void parseFunction(final Element element, final String indent, final StringBuilder sb, final boolean asStatement) throws Exception {
        String realName = element.getAttributeValue("REALNAME");
        if ("".equals(realName)) {
            final Element conditionElement = (Element) XPath.newInstance(a.a("")).selectSingleNode(element);
            if (conditionElement != null) {
                realName = "";
            }
        }
        else if ("".equals(realName)) {
            final Element conditionElement = (Element) XPath.newInstance(a.a("")).selectSingleNode(element);
            if (conditionElement != null) {
                realName = "";
            }
        }
        else {
            if ("".equals(realName)) {
                sb.append(indent).append(a.a(""));
                return;
            }
            // The ebfCatch form writes its own lines and closing line, then returns, so no
            // parameter list follows. The text of the node selected by the XPath is included only
            // when it is non-blank, escaped through textToString.
            if (EBF_CATCH.equals(realName)) {
                sb.append(indent).append(a.a("")).append("\n");
                final Element catchElement = (Element) XPath.newInstance(a.a("")).selectSingleNode(element);
                if (catchElement != null && catchElement.getTextTrim().length() > 0) {
                    final String catchText = catchElement.getTextTrim();
                    sb.append(indent).append("  ").append(a.a("")).append("\n");
                    sb.append(indent).append("  ");
                    sb.append(a.a("")).append("\n");
                    sb.append(indent).append("  ").append(a.a("")).append("\n");
                    sb.append(indent).append("  ").append(a.a("")).append("\n");
                    sb.append(indent).append("  ").append(a.a("")).append("\n");
                    sb.append(indent).append("  ").append(a.a("")).append(this.textToString(catchText)).append(a.a("")).append("\n");
                }
                sb.append(indent).append(a.a("")).append("\n");
                return;
            }
        }
        // OPRIF writes no function name: its operands, joined by two different separators, form
        // the whole expression.
        final boolean isIf = realName.equalsIgnoreCase("OPRIF");
        final boolean isAnd = realName.equalsIgnoreCase("OPRAND");
        final boolean isOr = realName.equalsIgnoreCase("OPROR");
        final boolean isXor = realName.equalsIgnoreCase("OPRXOR");
        final boolean isBitAnd = realName.equalsIgnoreCase("OPRANDBIT");
        final boolean isBitOr = realName.equalsIgnoreCase("OPRORBIT");
        final boolean isShiftLeft = realName.equalsIgnoreCase("OPRSHIFTLEFT");
        final boolean isShiftRight = realName.equalsIgnoreCase("OPRSHIFTRIGHT");
        final boolean isUnsignedShiftRight = realName.equalsIgnoreCase("OPRUNSIGNEDSHIFTRIGHT");
        // OPRIF is kept out of isOperator, so it gets none of the extra fragments written around
        // operator operands.
        final boolean isOperator = isAnd || isOr || isXor || isBitAnd || isBitOr || isShiftLeft || isShiftRight || isUnsignedShiftRight;
        if (asStatement) {
            sb.append(indent);
        }
        if (isOperator) {
            sb.append(a.a(""));
        }
        else if (!isIf) {
            sb.append(realName);
        }
        sb.append(a.a(""));
        final Element paramsElement;
        // Without PARAMS the call is closed immediately. An empty PARAMS writes a different
        // closing fragment, in the else branch at the end.
        if ((paramsElement = element.getChild("PARAMS")) == null) {
            sb.append(a.a(""));
            return;
        }
        final List children;
        if ((children = paramsElement.getChildren()) != null && !children.isEmpty()) {
            boolean first = true;
            final Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                final Element param = (Element) iterator.next();
                if (param != null && param.getName() != null) {
                    final String name = param.getName();
                    if ("VARIABLE".equals(name)) {
                        this.parseVariable(param, indent, sb);
                    }
                    else if ("CONSTANT".equals(name)) {
                        this.parseConstant(param, indent, sb);
                    }
                    else if ("FUNCTION".equals(name)) {
                        this.parseFunction(param, indent, sb, false);
                    }
                    else if ("CALLRULE".equals(name)) {
                        this.parseCallRule(param, "", true, false, false, sb);
                    }
                    else {
                        this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
                    }
                    // Operator forms add one fragment after every operand, plus one before the
                    // operand list and one after its closing fragment.
                    if (isOperator) {
                        sb.append(a.a(""));
                    }
                    if (iterator.hasNext()) {
                        if (isIf) {
                            // OPRIF example: operands C, T and F give C, first separator, T,
                            // second separator, F. first is cleared after every element, so only
                            // the gap after the first operand uses the first separator.
                            if (first) {
                                sb.append(a.a(""));
                            }
                            else {
                                sb.append(a.a(""));
                            }
                        }
                        else if (isAnd) {
                            sb.append(a.a(""));
                        }
                        else if (isOr) {
                            sb.append(a.a(""));
                        }
                        else if (isXor) {
                            sb.append(a.a(""));
                        }
                        else if (isBitAnd) {
                            sb.append(a.a(""));
                        }
                        else if (isBitOr) {
                            sb.append(a.a(""));
                        }
                        else if (isShiftLeft) {
                            sb.append(a.a(""));
                        }
                        else if (isShiftRight) {
                            sb.append(a.a(""));
                        }
                        else if (isUnsignedShiftRight) {
                            sb.append(a.a(""));
                        }
                        else {
                            sb.append(a.a(""));
                        }
                    }
                }
                else {
                    this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
                }
                first = false;
            }
            sb.append(a.a(""));
            if (isOperator) {
                sb.append(a.a(""));
            }
        }
        else {
            sb.append(a.a(""));
        }
    }

    /**
     * Turns the DEFINE found for one PSQL parameter into a value expression in values. A missing
     * DEFINE, or one with none of CONSTANT, VARIABLE or FUNCTION, still adds a fixed fragment.
     * Each call that returns therefore adds exactly one entry, keeping values aligned with the
     * parameter order.
     */
    private void parseDefine(final Element element, final List<String> values, final String indent, final StringBuilder sb) throws Exception {
        if (element == null) {
            values.add(a.a(""));
        }
        else {
            final Element constant = element.getChild("CONSTANT");
            final Element function = element.getChild("FUNCTION");
            final Element variableElement = element.getChild("VARIABLE");
            if (constant != null) {
                this.parseConstantForPSQL(constant, values);
            }
            else if (variableElement != null) {
                this.parseVariableForPSQL(variableElement, values, indent);
            }
            else if (function != null) {
                final StringBuilder functionText = new StringBuilder();
                this.parseFunctionForPSQL(function, functionText, indent, sb);
                values.add(functionText.toString());
            }
            else {
                values.add(a.a(""));
            }
        }
    }

    /**
     * Compiles the PARAMS of a rule called from SQL code inline into out. Separators go to out
     * when it already holds text, and to command only when out is null or empty. The only caller
     * passes a builder that already holds text.
     */
    private boolean parseRuleSQLParams(final Element element, final StringBuilder out, final StringBuilder command) throws Exception {
        List params = new ArrayList<Element>();
        final Element paramsElement;
        if ((paramsElement = element.getChild("PARAMS")) != null) {
            final List children;
            if ((children = paramsElement.getChildren()) != null) {
                params = children;
            }
            final Iterator iterator = params.iterator();
            while (iterator.hasNext()) {
                final Element param = (Element) iterator.next();
                if (param != null && param.getName() != null) {
                    final String name = param.getName();
                    if ("VARIABLE".equals(name)) {
                        // addPlaceholder is false for every parameter here, so nothing is added to
                        // the command text and each argument is written into out.
                        this.parseVariableForSQL(param, null, out, "", false, command);
                    }
                    else if ("CONSTANT".equals(name)) {
                        this.parseConstantForSQL(param, null, out, false, command);
                    }
                    else if ("FUNCTION".equals(name)) {
                        this.parseFunctionForSQL(param, out, null, "", false, command);
                    }
                    else if ("CALLRULE".equals(name)) {
                        this.parseCallRuleForSQL(param, out, null, false, command);
                    }
                    else {
                        this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
                    }
                    if (iterator.hasNext()) {
                        if (out == null || out.length() <= 0) {
                            command.append(a.a(""));
                        }
                        else {
                            out.append(a.a(""));
                        }
                    }
                }
            }
        }
        // True only when PARAMS exists and has at least one child element; callers use it to pick
        // the closing fragments.
        return !params.isEmpty();
    }

    /**
     * Resolves a VARIABLE for SQL use, with an input binding winning over a variable binding. With
     * addPlaceholder, one marker goes into command. The reference then goes into values when a
     * list is given, and into out otherwise, so each caller supplies one of the two.
     */
    private void parseVariableForSQL(final Element element, final List<String> values, final StringBuilder out, final String indent, final boolean addPlaceholder, final StringBuilder command) throws Exception {
        final String variableName;
        if ((variableName = this.getVariable(element.getAttribute("NAME").getValue())) != null && variableName.equals("")) {
            this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
        }
        final String inputName;
        String reference;
        if ((inputName = this.getInput(element.getAttribute("NAME").getValue())) == null) {
            reference = variableName;
        }
        else {
            reference = inputName;
        }
        if (addPlaceholder) {
            command.append(a.a(""));
        }
        if (values == null) {
            out.append(reference);
        }
        else {
            values.add(reference);
        }
    }

    /**
     * Filter for Elements whose COMPONENTNAME equals referenceName exactly, with no trimming or
     * case folding. The matched element is where a method starts and need not be a REFERENCE.
     */
    private Filter getReferenceNameFilter(final String referenceName) {
        return new Filter() {
            private static final long serialVersionUID = -1305757376895372238L;

            @Override
            public boolean matches(final Object o) {
                if (!(o instanceof Element)) {
                    return false;
                }
                Element element;
                return (element = (Element)o) != null && referenceName.equals(element.getAttributeValue("COMPONENTNAME"));
            }
        };
    }

    /**
     * Never returns normally: it throws WFRRuleException with the message key, the rule's
     * getNomeOriginal value and the element's COMPONENTNAME and DESCRIPTION. Code after a call
     * therefore runs only when no error was raised.
     */
    protected void gerarMensagemErro(final Element element, final ExceptionMessage exceptionMessage) throws Exception {
        final String description = element.getAttributeValue("DESCRIPTION");
        final String componentName = element.getAttributeValue("COMPONENTNAME");
        throw new WFRRuleException(exceptionMessage, this.rule.getNomeOriginal(), componentName, description);
    }

    /**
     * Writes the NAME attribute into the command text unchanged, without escaping or a marker. A
     * missing NAME appends the text null, as StringBuilder does for a null String.
     */
    public void parseSQLField(final Element element, final StringBuilder sb) {
        sb.append(element.getAttributeValue("NAME"));
    }

    protected abstract void parseCompose(final Element p0, final List<String> p1, final String p2, final String p3, final StringBuilder p4) throws Exception;

    /**
     * Emits a call to another rule. asStatement adds the indent and allows a RETURN target;
     * asParameter marks an inline use, which skips the newline and is refused for JS rules;
     * endStatement adds a terminator when not inline. Rules the JS manager recognises take a
     * shorter form and return early, so the RETURN target and the PARAMSCOUNT check are skipped
     * for them.
     */
    private void parseCallRule(final Element element, final String indent, final boolean asParameter, final boolean endStatement, final boolean asStatement, final StringBuilder sb) throws Exception {
        this.insertComment(sb, element.getAttributeValue("DESCRIPTION"), indent);
        if (asStatement) {
            sb.append(indent);
        }
        final String ruleName;
        if ((ruleName = element.getAttributeValue("NAME")) == null || ruleName.equals("")) {
            this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
        }
        // The reduced name is used only for the JS check and the JS form; the Java form below
        // embeds NAME as written.
        final String reducedName = RulesFunctions.reduceVariable(ruleName);
        if (this.sys.getJSManager().isJSRule(reducedName)) {
            if (asParameter) {
                this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_ILLEGAL_FUNCTION_PARAMETER);
            }
            sb.append(a.a("")).append(reducedName).append(a.a(""));
            sb.append(a.a("")).append(a.a(""));
            if (!this.parseRuleParams(element, sb)) {
                sb.append(a.a(""));
            }
            sb.append(a.a(""));
            this.appendNewLine(sb);
            return;
        }
        if (asStatement) {
            final String returnName;
            final boolean hasReturn = (returnName = element.getAttributeValue("RETURN")) != null && !returnName.equals("");
            if (hasReturn) {
                final String variableName = this.getVariable(returnName);
                final String inputName;
                sb.append(((inputName = this.getInput(returnName)) == null) ? variableName : inputName).append(a.a(""));
            }
        }
        sb.append(a.a(""));
        final String paramsCount;
        // PARAMSCOUNT, when non-empty, must equal the number of child elements under PARAMS,
        // counted as zero when PARAMS is missing. PARAMSCOUNT 2 with three children throws
        // ERROR_RULE_CALL_PARAMS_COUNT with the arguments name, 2 and 3. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if ((paramsCount = element.getAttributeValue("PARAMSCOUNT")) != null && !paramsCount.equals("")) {
            final int expected = Integer.parseInt(paramsCount);
            int actual = 0;
            Element paramsElement;
            List children;
            if ((paramsElement = element.getChild("PARAMS")) != null && (children = paramsElement.getChildren()) != null) {
                actual = children.size();
            }
            if (expected != actual) {
                throw new WFRRuleException(ExceptionMessage.ERROR_RULE_CALL_PARAMS_COUNT, ruleName,
                        new Object[]{ruleName, Integer.valueOf(expected), Integer.valueOf(actual)});
            }
        }
        sb.append(a.a(""));
        sb.append(a.a("")).append(ruleName).append(a.a(""));
        sb.append(a.a("")).append(a.a(""));
        // parseRuleParams writes the argument list. An empty list is closed with two fragments
        // instead of one.
        if (this.parseRuleParams(element, sb)) {
            sb.append(a.a(""));
        }
        else {
            sb.append(a.a("")).append(a.a(""));
        }
        // Inline calls end here with no terminator and no newline, so the enclosing expression
        // continues on the same line.
        if (!asParameter) {
            if (endStatement) {
                sb.append(a.a(""));
            }
            this.appendNewLine(sb);
        }
    }

    /**
     * Compiles a PSQL element. The COMMAND text has its newlines replaced and is trimmed, each
     * :name parameter is replaced with a fragment, and each parameter's DEFINE is resolved into
     * values. The escaped SQL is written into sb, and setSQLParameters appends the values. A PSQL
     * without COMMAND writes nothing.
     */
    private void parsePSQL(final Element element, final String indent, final StringBuilder sb) throws Exception {
        final List<String> values = new ArrayList<String>();
        final Element command;
        if ((command = element.getChild("COMMAND")) != null) {
            String sql = command.getValue().replaceAll("\n", a.a("")).trim();
            final List<String> params = WFRData.getParams(sql);
            // longest names first, so a name that prefixes another is not replaced inside it
            final List<String> sortedParams = new ArrayList<String>(params);
            // For parameters ID and IDX, sorting gives ID, IDX and reversing gives IDX, ID, so
            // :IDX is replaced before :ID could match its first three characters.
            Collections.sort(sortedParams);
            Collections.reverse(sortedParams);
            for (final String param : sortedParams) {
                sql = sql.replaceAll(":" + param, a.a(""));
            }
            // Values are collected in the order WFRData.getParams returned the names, not in the
            // sorted order used for replacement.
            for (final String param : params) {
                final Element define = (Element) XPath.newInstance(a.a("") + param + a.a("")).selectSingleNode(element);
                this.parseDefine(define, values, indent, sb);
            }
            sb.append(a.a("")).append(this.textToString(sql)).append(a.a(""));
            // The hasSiblings test looks two levels up: setSQLParameters adds an extra fragment
            // only when the grandparent has a single child.
            final Element container = (Element) element.getParent().getParent();
            this.setSQLParameters(values, container.getChildren().size() > 1, sb, indent);
        }
    }

    /**
     * Renders a FUNCTION as Java text into out for use as an SQL value. Only the outermost call
     * adds a marker to command, because nested calls pass addPlaceholder false. Constants are
     * rendered inline by type, and SQL-typed constants pull in a PSQL through parsePSQLForSQL.
     * Only OPRIF, OPRAND and OPROR get special forms; other OPR names are written as plain
     * function names.
     */
    private void parseFunctionForSQL(final Element element, final StringBuilder out, final List<String> values, final String indent, final boolean addPlaceholder, final StringBuilder command) throws Exception {
        if (out.length() == 0 && addPlaceholder) {
            command.append(a.a(""));
        }
        String realName = element.getAttributeValue("REALNAME");
        if ("".equals(realName)) {
            final Element conditionElement = (Element) XPath.newInstance(a.a("")).selectSingleNode(element);
            if (conditionElement != null) {
                realName = "";
            }
        }
        else if ("".equals(realName)) {
            final Element conditionElement = (Element) XPath.newInstance(a.a("")).selectSingleNode(element);
            if (conditionElement != null) {
                realName = "";
            }
        }
        final boolean isIf = realName.equalsIgnoreCase("OPRIF");
        final boolean isAnd = realName.equalsIgnoreCase("OPRAND");
        final boolean isOr = realName.equalsIgnoreCase("OPROR");
        if (isAnd || isOr) {
            out.append(a.a(""));
        }
        else if (!isIf) {
            out.append(realName);
        }
        out.append(a.a(""));
        final Element paramsElement;
        final List children;
        if ((paramsElement = element.getChild("PARAMS")) != null && (children = paramsElement.getChildren()) != null && !children.isEmpty()) {
            boolean first = true;
            final Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                final Element param = (Element) iterator.next();
                if (param != null && param.getName() != null) {
                    final String name = param.getName();
                    if ("VARIABLE".equals(name)) {
                        final String variableName = this.getVariable(param.getAttribute("NAME").getValue());
                        final String inputName;
                        out.append(((inputName = this.getInput(param.getAttribute("NAME").getValue())) == null) ? variableName : inputName);
                    }
                    else if ("CONSTANT".equals(name)) {
                        if (Boolean.valueOf(param.getAttributeValue("NULL"))) {
                            out.append(a.a(""));
                        }
                        else {
                            final String type = RulesFunctions.reduceVariable(param.getAttributeValue("TYPE"), true);
                            final String value = param.getValue();
                            if ("INTEIRO".equals(type)) {
                                out.append(a.a("") + value + a.a(""));
                            }
                            else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                                out.append(a.a("") + value + a.a(""));
                            }
                            else if ("DATA".equals(type)) {
                                out.append(a.a("") + value + a.a(""));
                            }
                            else if ("HORA".equals(type)) {
                                out.append(a.a("")).append(a.a("")).append(value).append(a.a(""));
                            }
                            else if ("LOGICO".equals(type)) {
                                if (Functions.stringToBoolean(value)) {
                                    out.append(a.a(""));
                                }
                                else {
                                    out.append(a.a(""));
                                }
                            }
                            else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type) || "".equals(type) || "FORMULARIO".equals(type) || "".equals(type)) {
                                out.append(a.a("") + this.textToString(value) + a.a(""));
                            }
                            else if ("SQL".equals(type) || "SQL_CONSULTA".equals(type)) {
                                final Element psql;
                                if ((psql = param.getChild("")) != null) {
                                    this.parsePSQLForSQL(psql, out, indent, command);
                                }
                            }
                            else {
                                this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
                            }
                        }
                    }
                    else if ("CALLRULE".equals(name)) {
                        this.parseCallRuleForSQL(param, out, null, false, command);
                    }
                    else if (name.equals("FUNCTION")) {
                        this.parseFunctionForSQL(param, out, values, indent, false, command);
                    }
                    else {
                        this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
                    }
                    // OPRAND and OPROR add an extra fragment after each operand, as parseFunction
                    // does for its operator forms.
                    if (isAnd || isOr) {
                        out.append(a.a(""));
                    }
                    if (iterator.hasNext()) {
                        if (isIf) {
                            if (first) {
                                out.append(a.a(""));
                            }
                            else {
                                out.append(a.a(""));
                            }
                        }
                        else if (isAnd) {
                            out.append(a.a(""));
                        }
                        else if (isOr) {
                            out.append(a.a(""));
                        }
                        else {
                            out.append(a.a(""));
                        }
                    }
                }
                // first is cleared for every child, including one skipped by the null check, so
                // the OPRIF separators follow position rather than the number of operands written.
                first = false;
            }
        }
        out.append(a.a(""));
        if (isAnd || isOr) {
            out.append(a.a(""));
        }
    }

    /**
     * Writes the Java reference for a VARIABLE's NAME, preferring an input binding over a variable
     * binding. A name bound to an empty string throws ERROR_RULE_INVALID_VARIABLE. A name bound to
     * neither appends the text null, as StringBuilder does for a null String.
     */
    public void parseVariable(final Element element, final String indent, final StringBuilder sb) throws Exception {
        final String variableName;
        if ((variableName = this.getVariable(element.getAttribute("NAME").getValue())) != null && variableName.equals("")) {
            this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
        }
        final String inputName;
        sb.append(((inputName = this.getInput(element.getAttribute("NAME").getValue())) == null) ? variableName : inputName);
    }

    /**
     * Appends the values part after a command. With values, it writes a fragment and the count,
     * then each value on its own line indented two spaces past indent; two values give count 2 and
     * two such lines. With no values, only one fragment is written, plus a second when hasSiblings
     * is false.
     */
    private void setSQLParameters(final List<String> values, final boolean hasSiblings, final StringBuilder sb, final String indent) {
        if (values != null && !values.isEmpty()) {
            sb.append(a.a("")).append(values.size());
            for (final String value : values) {
                sb.append(a.a("")).append("\n").append(indent + "  ").append(value);
            }
        }
        else {
            sb.append(a.a(""));
            if (!hasSiblings) {
                sb.append(a.a(""));
            }
        }
    }

    /**
     * Overload that allows SQLFIELD operands by passing fieldsForbidden false.
     */
    public void parseSQLElement(final Element element, final List<String> values, final String indent, final String sqlContext, final StringBuilder sb) throws Exception {
        this.parseSQLElement(element, values, indent, sqlContext, sb, false);
    }

    /**
     * Subclass hook for TYPE UPDATE in parseSQL. It writes the command into the builder and fills
     * the list, which setSQLParameters then appends.
     */
    protected abstract void parseSQLUpdate(final Element p0, final List<String> p1, final String p2, final StringBuilder p3) throws Exception;

    /**
     * Dispatches an SQL element on TYPE to the subclass writer for UPDATE, INSERT or DELETE, which
     * fills values. The values are then appended with setSQLParameters, using the same grandparent
     * test as parsePSQL. TYPE matching is case-sensitive; anything else throws
     * ERROR_RULE_UNKNOWN_TYPE.
     */
    private void parseSQL(final Element element, final String indent, final StringBuilder sb) throws Exception {
        final List<String> values = new ArrayList<String>();
        final String type = element.getAttributeValue("TYPE");
        if ("UPDATE".equals(type)) {
            this.parseSQLUpdate(element, values, indent, sb);
            final Element container = (Element) element.getParent().getParent();
            this.setSQLParameters(values, container.getChildren().size() > 1, sb, indent);
        }
        else if ("INSERT".equals(type)) {
            this.parseSQLInsert(element, values, indent, sb);
            final Element container = (Element) element.getParent().getParent();
            this.setSQLParameters(values, container.getChildren().size() > 1, sb, indent);
        }
        else if ("DELETE".equals(type)) {
            this.parseSQLDelete(element, values, indent, sb);
            final Element container = (Element) element.getParent().getParent();
            this.setSQLParameters(values, container.getChildren().size() > 1, sb, indent);
        }
        else {
            this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
        }
    }

    /**
     * Subclass hook for TYPE INSERT in parseSQL, with the same contract as parseSQLUpdate.
     */
    protected abstract void parseSQLInsert(final Element p0, final List<String> p1, final String p2, final StringBuilder p3) throws Exception;

    /**
     * Keys are upper-cased and trimmed like input keys. A later VAR with an equivalent name
     * replaces the earlier reference.
     */
    protected void putVariable(final String name, final String reference) {
        this.variable.put(name.toUpperCase().trim(), reference);
    }

    /**
     * Compiles the arguments of an inline Java rule call, each with no indent and separated by one
     * fragment. Returns true only when PARAMS exists and has at least one child, which callers use
     * to pick the closing fragments.
     */
    private boolean parseRuleParams(final Element element, final StringBuilder sb) throws Exception {
        List params = new ArrayList<Element>();
        final Element paramsElement;
        if ((paramsElement = element.getChild("PARAMS")) != null) {
            final List children;
            if ((children = paramsElement.getChildren()) != null) {
                params = children;
            }
            final Iterator iterator = params.iterator();
            while (iterator.hasNext()) {
                final Element param = (Element) iterator.next();
                if (param != null && param.getName() != null) {
                    final String name = param.getName();
                    if ("VARIABLE".equals(name)) {
                        this.parseVariable(param, "", sb);
                    }
                    else if ("CONSTANT".equals(name)) {
                        this.parseConstant(param, "", sb);
                    }
                    else if ("FUNCTION".equals(name)) {
                        this.parseFunction(param, "", sb, false);
                    }
                    else if ("CALLRULE".equals(name)) {
                        // Nested rule calls are inline (asParameter true), so they add neither a
                        // terminator nor a newline.
                        this.parseCallRule(param, "", true, false, false, sb);
                    }
                    else {
                        this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
                    }
                    if (iterator.hasNext()) {
                        sb.append(a.a(""));
                    }
                }
            }
        }
        return !params.isEmpty();
    }

    /**
     * Builds the Java text of a rule call used in SQL in a private builder. The text becomes a
     * single entry in values, or is appended to out when values is null. With addPlaceholder, one
     * marker goes into command first. Arguments come from parseRuleSQLParams, so they are written
     * into the call text itself.
     */
    private void parseCallRuleForSQL(final Element element, final StringBuilder out, final List<String> values, final boolean addPlaceholder, final StringBuilder command) throws Exception {
        if (addPlaceholder) {
            command.append(a.a(""));
        }
        final StringBuilder call;
        (call = new StringBuilder()).append(a.a(""));
        final String ruleName;
        if ((ruleName = element.getAttributeValue("NAME")).equals("")) {
            this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
        }
        call.append(a.a(""));
        call.append(a.a("")).append(ruleName).append(a.a(""));
        call.append(a.a("")).append(a.a(""));
        if (this.parseRuleSQLParams(element, call, command)) {
            call.append(a.a(""));
        }
        else {
            call.append(a.a("")).append(a.a(""));
        }
        if (values == null) {
            out.append(call.toString());
        }
        else {
            values.add(call.toString());
        }
    }

    /**
     * One indent level, that is two spaces.
     */
    protected void appendTab(final StringBuilder sb) {
        this.appendTab(1, sb);
    }

    /**
     * Appends count newline characters; zero or a negative count adds none.
     */
    protected void appendNewLine(int count, final StringBuilder sb) {
        while (count > 0) {
            sb.append("\n");
            --count;
        }
    }

    /**
     * Writes a CONSTANT as Java text. NULL=true wins over the type. The reduced TYPE picks the
     * wrapping: LOGICO becomes one of two fragments via Functions.stringToBoolean, and text-like
     * types are escaped through textToString. SQL types compile an embedded SQL or PSQL child.
     * Unknown types throw ERROR_RULE_UNKNOWN_TYPE.
     */
    public void parseConstant(final Element element, final String indent, final StringBuilder sb) throws Exception {
        if (Boolean.valueOf(element.getAttributeValue("NULL"))) {
            sb.append(a.a(""));
        }
        else {
            final String type = RulesFunctions.reduceVariable(element.getAttributeValue("TYPE"), true);
            String value = element.getValue();
            if ("INTEIRO".equals(type)) {
                sb.append(a.a("")).append(value).append(a.a(""));
            }
            else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                value = value.replaceAll(a.a(""), a.a(""));
                sb.append(a.a("")).append(value).append(a.a(""));
            }
            else if ("DATA".equals(type)) {
                sb.append(a.a("")).append(value).append(a.a(""));
            }
            else if ("HORA".equals(type)) {
                sb.append(a.a("")).append(a.a("")).append(value).append(a.a(""));
            }
            else if ("LOGICO".equals(type)) {
                if (Functions.stringToBoolean(value)) {
                    sb.append(a.a(""));
                }
                else {
                    sb.append(a.a(""));
                }
            }
            else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type) || "".equals(type) || "FORMULARIO".equals(type) || "".equals(type)) {
                sb.append(a.a("")).append(this.textToString(value)).append(a.a(""));
            }
            else if ("SQL".equals(type) || "SQL_ATUALIZACAO".equals(type) || "SQL_CONSULTA".equals(type)) {
                // An SQL child is used when present; otherwise the second lookup is tried. With
                // neither child, the constant writes nothing.
                final Element sql = element.getChild("SQL");
                final Element psql = element.getChild("");
                if (sql != null) {
                    this.parseSQL(sql, indent, sb);
                }
                else if (psql != null) {
                    this.parsePSQL(psql, indent, sb);
                }
            }
            else {
                this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
            }
        }
    }

    /**
     * Writes a RULERETURN from its first child only; later children are ignored. An empty
     * RULERETURN writes a fixed fragment in place of a value. Its rule call uses asParameter false
     * and endStatement false, so the call ends with a newline before the closing fragment.
     */
    public void parseReturn(final Element element, final String indent, final StringBuilder sb) throws Exception {
        this.insertComment(sb, element.getAttributeValue("DESCRIPTION"), indent);
        final List children = element.getChildren();
        sb.append(indent);
        sb.append(a.a(""));
        if (children != null && !children.isEmpty()) {
            final Element first = (Element) children.iterator().next();
            if ("VARIABLE".equals(first.getName())) {
                this.parseVariable(first, indent, sb);
            }
            else if ("CONSTANT".equals(first.getName())) {
                this.parseConstant(first, indent, sb);
            }
            else if ("FUNCTION".equals(first.getName())) {
                this.parseFunction(first, indent, sb, false);
            }
            else if ("CALLRULE".equals(first.getName())) {
                this.parseCallRule(first, indent, false, false, false, sb);
            }
            else {
                this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
            }
        }
        else {
            sb.append(a.a(""));
        }
        sb.append(a.a(""));
        this.appendNewLine(sb);
    }

    /**
     * Starts with empty TreeMap bindings, whose keys stay sorted, an empty synchronized method
     * list and the parameter counter at zero. sys and rule are not set here.
     */
    public WFRRuleCompilerAb() {
        this.classContent = new StringBuilder();
        this.input = new TreeMap<String, String>();
        this.parameterNum = 0;
        this.variable = new TreeMap<String, String>();
        this.methods = Collections.synchronizedList(new LinkedList<String>());
    }

    /**
     * Writes a DECISION. The first CONDITION child becomes the test, then the IFTRUE branch is
     * written two spaces deeper. Text at the original indent follows, then the IFFALSE branch when
     * it has statements. A DECISION without CONDITION writes only its description comment; an
     * empty CONDITION throws ERROR_RULE_INVALID_DECISION.
     */
    public void parseDecision(final Element element, final String indent, final StringBuilder sb) throws Exception {
        this.insertComment(sb, element.getAttributeValue("DESCRIPTION"), indent);
        final Element condition;
        if ((condition = element.getChild("CONDITION")) != null) {
            sb.append(indent);
            sb.append(a.a(""));
            List conditionChildren;
            if (!(conditionChildren = condition.getChildren()).isEmpty()) {
                final Element first = (Element) conditionChildren.get(0);
                if ("FUNCTION".equals(first.getName())) {
                    this.parseFunction(first, indent, sb, false);
                }
                else if ("VARIABLE".equals(first.getName())) {
                    this.parseVariable(first, indent, sb);
                }
                else if ("CONSTANT".equals(first.getName())) {
                    this.parseConstant(first, indent, sb);
                }
                else if ("CALLRULE".equals(first.getName())) {
                    this.parseCallRule(first, "", true, false, false, sb);
                }
                else {
                    this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
                }
            }
            else {
                this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_DECISION);
            }
            sb.append(a.a(""));
            this.appendNewLine(sb);
            this.parseIfTrue(element, indent + "  ", sb);
            this.appendNewLine(sb);
            sb.append(indent);
            sb.append(a.a(""));
            this.parseIfFalse(element, indent, sb);
        }
    }

    /**
     * Subclass hook for TYPE DELETE in parseSQL, with the same contract as parseSQLUpdate.
     */
    protected abstract void parseSQLDelete(final Element p0, final List<String> p1, final String p2, final StringBuilder p3) throws Exception;

    /**
     * Compiles the children of an ACTION in order until it meets a REFERENCE, or any element whose
     * COMPONENTNAME names a collected method. That element is emitted through parseReference, and
     * the rest of the list is skipped, since those statements belong to the generated method. With
     * a null sb, each child is compiled into a fresh builder and appended to classContent.
     */
    public void parseAction(final Element element, final String indent, final StringBuilder sb) throws Exception {
        final List children;
        if ((children = element.getChildren()) != null) {
            final Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                final Element child = (Element) iterator.next();
                final String componentName = child.getAttributeValue("COMPONENTNAME");
                final String name = child.getName();
                // Unlike parseMethod there is no position test here, so a method's starting
                // element reached in straight-line flow becomes a parseReference line.
                final boolean isReference = this.methods.contains(componentName) || "REFERENCE".equals(name);
                // without a target builder the output goes straight into the class body
                final boolean toClassContent = sb == null;
                StringBuilder target;
                if (toClassContent) {
                    target = new StringBuilder();
                }
                else {
                    target = sb;
                }
                if (isReference) {
                    this.parseReference(child, indent, target);
                    if (toClassContent) {
                        this.classContent.append(target);
                    }
                    return;
                }
                if ("EXPRESSION".equals(name)) {
                    this.parseExpression(child, indent, target);
                }
                else if ("DECISION".equals(name)) {
                    this.parseDecision(child, indent, target);
                }
                else if ("WHILE".equals(name)) {
                    this.parseLoop(child, indent, target);
                }
                else if ("ACTIVITY".equals(name)) {
                    this.parseActivity(child, indent, target);
                }
                else if ("CALLRULE".equals(name)) {
                    this.parseCallRule(child, indent, false, true, true, target);
                }
                else if ("RULERETURN".equals(name)) {
                    this.parseReturn(child, indent, target);
                }
                else if ("REMARK".equals(name)) {
                    this.parseRemark(child, indent, target);
                }
                else {
                    this.gerarMensagemErro(child, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
                }
                if (toClassContent) {
                    this.classContent.append(target);
                }
            }
        }
    }

    /**
     * Finds the first element in document order under the root's ACTION whose COMPONENTNAME equals
     * methodName, and compiles from there with the other parseMethod. Returns an empty string when
     * nothing matches.
     */
    public String parseMethod(final Element element, final String methodName, final String indent) throws Exception {
        final String body = "";
        final Iterator references = element.getChild("ACTION").getDescendants(this.getReferenceNameFilter(methodName));
        if (references.hasNext()) {
            final Element reference = (Element) references.next();
            return this.parseMethod(reference, indent);
        }
        return body;
    }

    /**
     * Copies text one character at a time, replacing each backslash, double quote and newline with
     * its own fragment. Every other character, carriage return and tab included, is copied
     * unchanged. For the input a, double quote, b, the output is a, the quote fragment, b.
     */
    private String textToString(final String text) {
        final StringBuilder sb = new StringBuilder();
        for (int length = text.length(), i = 0; i < length; ++i) {
            final char c;
            if ((c = text.charAt(i)) == '\\') {
                sb.append(a.a(""));
            }
            else if (c == '\"') {
                sb.append(a.a(""));
            }
            else if (c == '\n') {
                sb.append(a.a(""));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Works like parsePSQL, but the whole result goes into out as one piece of Java text: the
     * escaped SQL between fragments, then the value count, then each value after its own fragment.
     * With no values it writes 0. When the grandparent also has a single child, it adds a
     * fragment, a newline, indent and another fragment.
     */
    private void parsePSQLForSQL(final Element element, final StringBuilder out, final String indent, final StringBuilder command) throws Exception {
        final List<String> values = new ArrayList<String>();
        final Element commandElement;
        if ((commandElement = element.getChild("COMMAND")) != null) {
            String sql = commandElement.getValue().replaceAll("\n", a.a("")).trim();
            final List<String> params = WFRData.getParams(sql);
            // longest names first, so a name that prefixes another is not replaced inside it
            final List<String> sortedParams = new ArrayList<String>(params);
            Collections.sort(sortedParams);
            Collections.reverse(sortedParams);
            for (final String param : sortedParams) {
                sql = sql.replaceAll(":" + param, a.a(""));
            }
            for (final String param : params) {
                final Element define = (Element) XPath.newInstance(a.a("") + param + a.a("")).selectSingleNode(element);
                this.parseDefine(define, values, indent, command);
            }
            final StringBuilder result;
            (result = new StringBuilder()).append(a.a("") + this.textToString(sql) + a.a(""));
            if (values != null && !values.isEmpty()) {
                result.append(values.size());
                for (final String value : values) {
                    result.append(a.a("")).append(value);
                }
            }
            else {
                result.append(0);
                final Element container = (Element) element.getParent().getParent();
                final boolean hasSiblings = container.getChildren().size() > 1;
                if (!hasSiblings) {
                    result.append(a.a("")).append("\n").append(indent).append(a.a(""));
                }
            }
            out.append(result.toString());
        }
    }

    /**
     * Writes text naming WFRRuleActivities and REALNAME, but only for an ACTIVITY whose REALNAME
     * is non-blank. Otherwise nothing is written, not even the description comment. A non-empty
     * RETURN adds a target, with an input winning over a variable. A RETURN bound to an empty
     * string throws ERROR_RULE_INVALID_VARIABLE. Parameters are compiled inline with one separator
     * between them.
     */
    public void parseActivity(final Element element, final String indent, final StringBuilder sb) throws Exception {
        final String realName;
        if ((realName = element.getAttributeValue("REALNAME")) != null && realName.trim().length() > 0) {
            this.insertComment(sb, element.getAttributeValue("DESCRIPTION"), indent);
            sb.append(indent);
            if (element.getAttributeValue("RETURN") != null && !element.getAttributeValue("RETURN").equals("")) {
                String returnReference;
                final String variableName;
                if ((variableName = this.getVariable(element.getAttributeValue("RETURN"))) != null && variableName.equals("")) {
                    this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
                }
                if ((returnReference = this.getInput(element.getAttributeValue("RETURN"))) == null) {
                    returnReference = variableName;
                }
                sb.append(returnReference).append(a.a(""));
            }
            sb.append(WFRRuleActivities.class.getSimpleName()).append(a.a("")).append(realName).append(a.a(""));
            sb.append(a.a(""));
            final Element paramsElement;
            final List children;
            // The fragment that opens the parameter list is written only when PARAMS has at least
            // one child.
            if ((paramsElement = element.getChild("PARAMS")) != null && (children = paramsElement.getChildren()) != null && !children.isEmpty()) {
                sb.append(a.a(""));
                final Iterator iterator = children.iterator();
                while (iterator.hasNext()) {
                    final Element param = (Element) iterator.next();
                    if ("FUNCTION".equals(param.getName())) {
                        this.parseFunction(param, indent, sb, false);
                    }
                    else if ("VARIABLE".equals(param.getName())) {
                        this.parseVariable(param, indent, sb);
                    }
                    else if ("CONSTANT".equals(param.getName())) {
                        this.parseConstant(param, indent, sb);
                    }
                    else if ("CALLRULE".equals(param.getName())) {
                        this.parseCallRule(param, "", true, false, false, sb);
                    }
                    else {
                        this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
                    }
                    if (iterator.hasNext()) {
                        sb.append(a.a(""));
                    }
                }
            }
            sb.append(a.a(""));
            this.appendNewLine(sb);
        }
    }

    /**
     * Renders a FUNCTION inside a PSQL DEFINE as Java text into out, shaped like
     * parseFunctionForSQL but never writing a marker for itself. It also accepts children named
     * SQL or SQL_CONSULTA and compiles their PSQL through parsePSQLForSQL. Nested functions
     * recurse with the same out and command.
     */
    private void parseFunctionForPSQL(final Element element, final StringBuilder out, final String indent, final StringBuilder command) throws Exception {
        String realName = element.getAttributeValue("REALNAME");
        if ("".equals(realName)) {
            final Element conditionElement = (Element) XPath.newInstance(a.a("")).selectSingleNode(element);
            if (conditionElement != null) {
                realName = "";
            }
        }
        else if ("".equals(realName)) {
            final Element conditionElement = (Element) XPath.newInstance(a.a("")).selectSingleNode(element);
            if (conditionElement != null) {
                realName = "";
            }
        }
        final boolean isIf = realName.equalsIgnoreCase("OPRIF");
        final boolean isAnd = realName.equalsIgnoreCase("OPRAND");
        final boolean isOr = realName.equalsIgnoreCase("OPROR");
        if (isAnd || isOr) {
            out.append(a.a(""));
        }
        else if (!isIf) {
            out.append(realName);
        }
        out.append(a.a(""));
        final Element paramsElement;
        final List children;
        if ((paramsElement = element.getChild("PARAMS")) != null && (children = paramsElement.getChildren()) != null && !children.isEmpty()) {
            boolean first = true;
            final Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                final Element param = (Element) iterator.next();
                if (param != null && param.getName() != null) {
                    final String name = param.getName();
                    if ("VARIABLE".equals(name)) {
                        final String variableName = this.getVariable(param.getAttribute("NAME").getValue());
                        final String inputName;
                        final String reference = ((inputName = this.getInput(param.getAttribute("NAME").getValue())) == null) ? variableName : inputName;
                        out.append(reference);
                    }
                    else if ("CONSTANT".equals(name)) {
                        if (Boolean.valueOf(param.getAttributeValue("NULL"))) {
                            out.append(a.a(""));
                        }
                        else {
                            final String type = RulesFunctions.reduceVariable(param.getAttributeValue("TYPE"), true);
                            final String value = param.getValue();
                            if ("INTEIRO".equals(type)) {
                                out.append(a.a("") + value + a.a(""));
                            }
                            else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                                out.append(a.a("") + value + a.a(""));
                            }
                            else if ("DATA".equals(type)) {
                                out.append(a.a("") + value + a.a(""));
                            }
                            else if ("HORA".equals(type)) {
                                out.append(a.a("")).append(value).append(a.a(""));
                            }
                            else if ("LOGICO".equals(type)) {
                                if (Functions.stringToBoolean(value)) {
                                    out.append(a.a(""));
                                }
                                else {
                                    out.append(a.a(""));
                                }
                            }
                            else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type) || "".equals(type) || "FORMULARIO".equals(type) || "".equals(type)) {
                                out.append(a.a("") + this.textToString(value) + a.a(""));
                            }
                            else if ("SQL".equals(type) || "SQL_CONSULTA".equals(type)) {
                                final Element psql;
                                if ((psql = param.getChild("")) != null) {
                                    // A PSQL inside a constant is compiled with an empty indent;
                                    // the child-level case below passes the caller's indent.
                                    this.parsePSQLForSQL(psql, out, "", command);
                                }
                            }
                        }
                    }
                    else if ("CALLRULE".equals(name)) {
                        this.parseCallRuleForSQL(param, out, null, false, command);
                    }
                    else if ("FUNCTION".equals(name)) {
                        this.parseFunctionForPSQL(param, out, indent, command);
                    }
                    else if ("SQL".equals(name) || "SQL_CONSULTA".equals(name)) {
                        final Element psql;
                        if ((psql = param.getChild("")) != null) {
                            this.parsePSQLForSQL(psql, out, indent, command);
                        }
                    }
                    else {
                        this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
                    }
                    if (isAnd || isOr) {
                        out.append(a.a(""));
                    }
                    if (iterator.hasNext()) {
                        if (isIf) {
                            if (first) {
                                out.append(a.a(""));
                            }
                            else {
                                out.append(a.a(""));
                            }
                        }
                        else if (isAnd) {
                            out.append(a.a(""));
                        }
                        else if (isOr) {
                            out.append(a.a(""));
                        }
                        else {
                            out.append(a.a(""));
                        }
                    }
                }
                first = false;
            }
        }
        out.append(a.a(""));
        if (isAnd || isOr) {
            out.append(a.a(""));
        }
    }

    /**
     * Writes text as a block between an opening and a closing fragment, each on its own line at
     * indent and preceded by a newline. The text is trimmed, every match of a pattern is removed,
     * and the result is split on newlines. Each line gets a prefix fragment, and every line but
     * the last also gets a suffix, so three lines get a suffix after the first and second. Null or
     * blank text writes nothing; a null indent counts as empty.
     */
    private void insertComment(final StringBuilder sb, final String text, String indent) {
        if (indent == null) {
            indent = "";
        }
        if (text != null && text.trim().length() != 0) {
            int lineNumber = 1;
            final String[] lines = text.trim().replaceAll(a.a(""), "").split("\n");
            this.appendNewLine(sb);
            sb.append(indent).append(a.a(""));
            this.appendNewLine(sb);
            for (int length = lines.length, i = 0; i < length; ++i) {
                final String line = lines[i];
                sb.append(indent).append(a.a("")).append(line);
                if (lineNumber++ < lines.length) {
                    sb.append(a.a(""));
                }
                this.appendNewLine(sb);
            }
            sb.append(indent).append(a.a(""));
            this.appendNewLine(sb);
        }
    }

    /**
     * Wraps a finished body into complete class text in a new builder, leaving classContent, the
     * maps and methods untouched. It embeds packageName, className three times as given and once
     * escaped with Functions.stringToJava, baseClassName, and the CURRENT_API_VERSION property
     * read from sys.
     */
    public StringBuilder compileJavaFunction(final String body, final String packageName, final String className, final String baseClassName) {
        final StringBuilder sb = new StringBuilder();
        sb.append(a.a("")).append(packageName).append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a("") + className + a.a("")).append(baseClassName).append(a.a(""));
        sb.append(a.a("") + className + a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a("") + className + a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a("")).append(this.sys.getProperty(ComponentProperty.CURRENT_API_VERSION)).append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a(""));
        sb.append(a.a("") + Functions.stringToJava(className) + a.a(""));
        sb.append(body);
        sb.append("\n");
        sb.append(a.a(""));
        sb.append(a.a(""));
        return sb;
    }

    protected Resources getResources() {
        return this.sys.getResources();
    }

    /**
     * String form of appendNewLine: newLine(2) returns two newline characters, and zero or less
     * returns an empty string.
     */
    protected String newLine(int count) {
        String result = "";
        while (count > 0) {
            result += "\n";
            --count;
        }
        return result;
    }

    protected void appendNewLine(final StringBuilder sb) {
        this.appendNewLine(1, sb);
    }

    /**
     * Renders a CONSTANT as an SQL value. For NULL=true and each accepted type, it first adds one
     * marker to command when addPlaceholder is set, then puts the Java text into values, or into
     * out when values is null. An unknown type throws ERROR_RULE_UNKNOWN_TYPE before anything is
     * written, so markers and values stay paired.
     */
    private void parseConstantForSQL(final Element element, final List<String> values, final StringBuilder out, final boolean addPlaceholder, final StringBuilder command) throws Exception {
        if (Boolean.valueOf(element.getAttributeValue("NULL"))) {
            if (addPlaceholder) {
                command.append(a.a(""));
            }
            final String nullValue = a.a("");
            if (values == null) {
                out.append(nullValue);
            }
            else {
                values.add(nullValue);
            }
        }
        else {
            final String type = RulesFunctions.reduceVariable(element.getAttributeValue("TYPE"), true);
            String value = element.getValue();
            if ("INTEIRO".equals(type)) {
                if (addPlaceholder) {
                    command.append(a.a(""));
                }
                final String integerValue = a.a("") + value + a.a("");
                if (values == null) {
                    out.append(integerValue);
                }
                else {
                    values.add(integerValue);
                }
            }
            else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                if (addPlaceholder) {
                    command.append(a.a(""));
                }
                value = value.replaceAll(a.a(""), a.a(""));
                final String numberValue = a.a("") + value + a.a("");
                if (values == null) {
                    out.append(numberValue);
                }
                else {
                    values.add(numberValue);
                }
            }
            else if ("DATA".equals(type)) {
                if (addPlaceholder) {
                    command.append(a.a(""));
                }
                final String dateValue = a.a("") + value + a.a("");
                if (values == null) {
                    out.append(dateValue);
                }
                else {
                    values.add(dateValue);
                }
            }
            else if ("HORA".equals(type)) {
                if (addPlaceholder) {
                    command.append(a.a(""));
                }
                final String timeValue = a.a("") + value + a.a("");
                if (values == null) {
                    out.append(timeValue);
                }
                else {
                    values.add(timeValue);
                }
            }
            else if ("LOGICO".equals(type)) {
                if (addPlaceholder) {
                    command.append(a.a(""));
                }
                final String booleanValue = Functions.stringToBoolean(value) ? a.a("") : a.a("");
                if (values == null) {
                    out.append(booleanValue);
                }
                else {
                    values.add(booleanValue);
                }
            }
            else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type) || "".equals(type) || "FORMULARIO".equals(type) || "".equals(type)) {
                if (addPlaceholder) {
                    command.append(a.a(""));
                }
                final String textValue = a.a("") + this.textToString(value) + a.a("");
                if (values == null) {
                    out.append(textValue);
                }
                else {
                    values.add(textValue);
                }
            }
            else {
                this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
            }
        }
    }

    /**
     * Same key handling as putVariable; returns null for names that are not VARs.
     */
    protected String getVariable(final String name) {
        return this.variable.get(name.toUpperCase().trim());
    }

    static {
        // Name comparison is exact and case-sensitive, and non-Element nodes such as text never
        // match.
        REFERENCE_FILTER = new Filter() {
            private static final long serialVersionUID = -3284148973111107129L;

            @Override
            public boolean matches(final Object o) {
                if (!(o instanceof Element)) {
                    return false;
                }
                Element element;
                return (element = (Element)o) != null && element.getName().equals("REFERENCE");
            }
        };
        EBF_SQLFIELD = "";
        EBF_SQLEOF = "";
        EBF_SQLFIELD_CLOSE_RS = "";
        EBF_SQLEOF_CLOSE_RS = "";
        EBF_TRY = "";
    }
}

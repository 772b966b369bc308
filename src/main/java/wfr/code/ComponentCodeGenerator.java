/*
 * Generates the source for one form component from a template, filling its codes, type,
 * descriptions, actions and properties. A form generator creates it, and it reuses that
 * generator's package. Its recorded files are forwarded to that generator, while
 * cancelCompileOperation keeps its own start from compiling. A value in the template properties
 * decides whether actions and properties are saved as separate files or inlined as text.
 */
package wfr.code;

import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;

public class ComponentCodeGenerator extends CodeGenerator {

	private WFRComponent com;
	private WFRForm form;
	private WFRSystem sys;
	private String name;
	private FormCodeGenerator formCodeGenerator;


	@Override
	public void addFile(String source, String dest) {
		formCodeGenerator.addFile(source, dest);
	}

	@Override
	public void addFiles(List<ClassCode> e) {
		formCodeGenerator.addFiles(e);
	}

	/**
	 * The component name has its accents translated and its first letter uppercased before it
	 * becomes the class name; an empty name would throw here.
	 */
	public ComponentCodeGenerator(FormCodeGenerator formCodeGenerator, DBConnection db, WFRComponent component) throws WFRException {
		this.formCodeGenerator = formCodeGenerator;
		cancelCompileOperation = true;
		fileTemplate = "";
		form = component.getForm();
		sys = form.getSystem();
		com = component;
		name = RulesFunctions.translateAcentos(component.getName());
		name = name.substring(0, 1).toUpperCase() + name.substring(1);
		create(db, formCodeGenerator.getPackageName(), name);
	}

	@Override
	protected void finalize() throws Exception {
	}

	@Override
	public void generate() throws Exception {
		setField(a.a(""), com.getCode());
		setLiteralField("", String.valueOf(com.getType()));
		setLiteralField(a.a(""), sys.getDescription());
		setLiteralField(a.a(""), form.getDescription());
		setLiteralField(a.a(""), com.getCodeStr());
		// Falls back to the component name when the description is empty.
		setLiteralField(a.a(""), com.getDescription().length() > 0 ? com.getDescription() : com.getName());
		generateActions();
		generateComponentProperties();
	}

	private void generateActions() throws Exception {
		// One branch saves the actions to a separate file and fills the field with text naming the
		// class. The other branch inlines the generated action text under a header.
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			generateActions(com.getAllActions());
			setLiteralField(a.a(""), a.a("") + className + a.a(""));
		} else {
			setLiteralField(a.a(""), generateActions(com.getAllActions(), a.a(""), IDENT2, true));
		}
	}

	private void generateComponentProperties() throws Exception {
		// Metadata is loaded before either branch, so both the saved file and the inline text can
		// use it.
		com.getComponentProperties().getMetadata().load(template_path + a.a(""));
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			setLiteralField(a.a(""), generateWebrunXMLProperties(com.getComponentProperties(), a.a(""), IDENT2, true));
			com.getComponentProperties().save(src_path + getClassName() + a.a(""));
			// The copy under class_path is only needed when compiling, so it sits next to the
			// compiled class.
			if (compileFile)
				com.getComponentProperties().save(class_path + getClassName() + a.a(""));
		} else
			setLiteralField(a.a(""), generateWebrunProperties(com.getComponentProperties(), a.a(""), IDENT2, true));
	}

	public WFRComponent getComponent() {
		return com;
	}
}

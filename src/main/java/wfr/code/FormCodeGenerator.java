/*
 * Generates the source for one form, filling form codes, the system class name and descriptions,
 * then properties, components and actions. Its package is the system generator's package extended
 * with the lowercased reduced form description. Each component is generated by a child generator
 * that forwards its files here, and this class forwards them on to the system generator, so all
 * sources land in one list.
 */
package wfr.code;

import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;

public class FormCodeGenerator extends CodeGenerator {
	private WFRSystem sys;
	private ComponentCodeGenerator systemComponentGenerator;
	private WFRForm form;
	private String name;
	private SystemCodeGenerator systemCodeGenerator;

	@Override
	public void addFile(String source, String dest) {
		systemCodeGenerator.addFile(source, dest);
	}

	@Override
	public void addFiles(List<ClassCode> e) {
		systemCodeGenerator.addFiles(e);
	}

	public FormCodeGenerator(SystemCodeGenerator systemCodeGenerator, DBConnection db, WFRForm form) throws WFRException {
		this.systemCodeGenerator = systemCodeGenerator;
		cancelCompileOperation = true;
		fileTemplate = "";
		this.form = form;
		this.sys = form.getSystem();
		// The class name is the reduced description plus a fixed suffix, while the package uses
		// the same reduced description lowercased.
		name = createName(form.getDescription()) + a.a("");
		create(db, systemCodeGenerator.getPackageName() + a.a("") + createName(form.getDescription()).toLowerCase(), name);
	}

	@Override
	protected void finalize() throws Exception {
	}

	@Override
	public void generate() throws Exception {
		setField(a.a(""), form.getCode());
		setLiteralField(a.a(""), systemCodeGenerator.getFullClassName());
		setLiteralField(a.a(""), sys.getDescription());
		setLiteralField(a.a(""), form.getDescription());
		generateProperties();
		// Child generators record their files during this call, so component files enter the
		// shared list before this form's own file, which start adds after generate returns.
		generateComponents();
		generateActions();
	}

	private void generateProperties() throws Exception {
		form.getFormProperties().getMetadata().load(template_path + a.a(""));
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			setLiteralField(a.a(""), generateWebrunXMLProperties(form.getFormProperties(), a.a(""), IDENT2, true));
			form.getFormProperties().save(src_path + className + a.a(""));
			if (compileFile)
				form.getFormProperties().save(class_path + className + a.a(""));
		} else
			setLiteralField(a.a(""), generateWebrunProperties(form.getFormProperties(), a.a(""), IDENT2, true));
	}

	private void generateActions() throws Exception {
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			generateActions(form.getAllActions());
			setLiteralField(a.a(""), a.a("") + className + a.a(""));
		} else {
			// Unlike the component version, no header is written before the inline action text.
			setLiteralField(a.a(""), generateActions(form.getAllActions(), a.a(""), "    ", false));
		}
	}

	public ComponentCodeGenerator getSystemComponentGenerator() {
		return systemComponentGenerator;
	}

	/**
	 * Skips components of type 'Z' and runs each remaining one's generator at once with this
	 * generator's flags. The listing uses each component's description, or its name when the
	 * description is empty. If several components have type 'S', the last one becomes
	 * systemComponentGenerator, which stays null when there are none.
	 */
	private void generateComponents() throws Exception {
		StringBuffer components = new StringBuffer();
		for (WFRComponent c : form.getComponents().values()) {
			if (c.getType() == 'Z')
				continue;
			ComponentCodeGenerator cgen = new ComponentCodeGenerator(this, db, c);
			cgen.start(compileFile,generateReports,generateAllRules);
			components.append(a.a("") + (c.getDescription().length() > 0 ? c.getDescription() : c.getName()) + a.a(""));
			// The class name is read after start because getAvailableFile may have renamed it to
			// avoid an existing file.
			components.append(a.a("") + cgen.getClassName() + (a.a("")));
			if (c.getType() == 'S') {
				systemComponentGenerator = cgen;
			}
		}
		setLiteralField(a.a(""), components.toString());
	}
}
